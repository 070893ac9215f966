/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult (point to address): a plain stand-in, not
 * the vendor's code. Made by GeoCoder: the point, its address and the places there.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class ReverseGeoCodeResult {

	private final LatLng location;
	private final String address;
	private final List<PoiInfo> poiList;

	ReverseGeoCodeResult(LatLng location, String address, List<PoiInfo> poiList) {
		this.location = location;
		this.address = address;
		this.poiList = poiList;
	}

	/** The point that was looked up. */
	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	/** The places at the point. */
	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
