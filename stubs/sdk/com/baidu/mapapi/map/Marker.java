/*
 * Stand-in for the Baidu map SDK's Marker (a pin on the map, made by BaiduMap.addOverlay from
 * MarkerOptions): a plain stand-in, not the vendor's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private final LatLng position;

	Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
