/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (a change of centre and/or zoom, made by
 * MapStatusUpdateFactory): a plain stand-in, not the vendor's code.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	/** New centre, or null to keep the current one. */
	final LatLng target;
	/** New zoom, or null to keep the current one. */
	final Float zoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(target != null ? target : status.target,
				zoom != null ? zoom.floatValue() : status.zoom);
	}
}
