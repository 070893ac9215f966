/*
 * Stand-in for the Baidu map SDK's GeoCoder (a geocoding server): a plain stand-in, not the vendor's
 * code. reverseGeoCode answers from what it is given: the result carries the point asked about and
 * the address from the same setting as the location stand-in (JVM system property
 * "taskplus.location.addr", default 北京市东城区东长安街). The listener is called back on the main Looper.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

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
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location,
				System.getProperty("taskplus.location.addr", "北京市东城区东长安街"));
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
