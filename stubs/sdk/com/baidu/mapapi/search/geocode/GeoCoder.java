/*
 * Stand-in for the Baidu map SDK's GeoCoder (a geocoding server): a plain stand-in, not the vendor's
 * code. reverseGeoCode answers from what it is given: the result carries the point asked about and
 * the address from the same setting as the location stand-in (JVM system property
 * "taskplus.location.addr", default 北京市东城区东长安街), and its list of places holds one: the place at
 * that point, named by that address. The listener is called back on the main Looper.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		// Every point gets the same address, from the system property, unlike the Baidu SDK, which
		// looks the point up on its servers.
		String address = System.getProperty("taskplus.location.addr", "北京市东城区东长安街");
		PoiInfo place = new PoiInfo();
		place.name = address;
		place.address = address;
		place.location = option.location;
		List<PoiInfo> places = new ArrayList<PoiInfo>();
		places.add(place);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location, address, places);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}
}
