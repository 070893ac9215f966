/*
 * Stand-in for the Baidu map SDK's GeoCodeResult (address to point): a plain stand-in, not the
 * vendor's code. The app asks for no forward geocoding, so none is ever made; the class exists for
 * OnGetGeoCoderResultListener.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
