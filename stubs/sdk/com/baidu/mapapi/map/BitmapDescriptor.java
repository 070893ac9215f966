/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (an image for a marker or info window): a plain
 * stand-in, not the vendor's code. Nothing is drawn, so it only remembers what it was made from: a
 * drawable resource id or a View.
 */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

	final int resourceId;
	final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}
}
