/*
 * Stand-in for the Baidu map SDK's MapStatus (where the map looks: centre and zoom): a plain stand-in,
 * not the vendor's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
