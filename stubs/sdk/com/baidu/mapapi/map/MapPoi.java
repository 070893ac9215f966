/*
 * Stand-in for the Baidu map SDK's MapPoi (a place label tapped on the map): a plain stand-in, not
 * the vendor's code. The stand-in renderer draws no place labels, so none is ever handed out; the
 * class exists for BaiduMap.OnMapClickListener.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}
