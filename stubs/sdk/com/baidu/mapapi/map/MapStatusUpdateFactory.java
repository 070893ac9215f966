/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory: a plain stand-in, not the vendor's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(null, Float.valueOf(zoom));
	}

	/** Moves the centre; a null point leaves the centre where it is. */
	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(target, null);
	}
}
