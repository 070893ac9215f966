/*
 * Stand-in for the Baidu map SDK's PoiInfo (a place a search or the geocoder returns: its name,
 * address and point): a plain stand-in, not the vendor's code. Made by GeoCoder.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

	public String name;
	public String address;
	public LatLng location;
}
