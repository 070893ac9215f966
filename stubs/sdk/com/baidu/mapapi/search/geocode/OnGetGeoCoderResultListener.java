/*
 * Stand-in for the Baidu map SDK's OnGetGeoCoderResultListener: a plain stand-in, not the vendor's
 * code. GeoCoder calls it on the main thread.
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
