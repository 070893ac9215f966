/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult (point to address): a plain stand-in, not
 * the vendor's code. Made by GeoCoder.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {

	private final LatLng location;
	private final String address;

	ReverseGeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
	}

	/** The point that was looked up. */
	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}
}
