/*
 * Stand-in for the Baidu map SDK's InfoWindow (a bubble shown over a point of the map): a plain
 * stand-in, not the vendor's code. BaiduMap.showInfoWindow keeps the one shown. Since nothing is
 * drawn, getView() gives the View it was made from and performClick() does what a tap on it does.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	private final BitmapDescriptor descriptor;
	private final LatLng position;
	private final int yOffset;
	private final OnInfoWindowClickListener listener;

	public InfoWindow(BitmapDescriptor descriptor, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.descriptor = descriptor;
		this.position = position;
		this.yOffset = yOffset;
		this.listener = listener;
	}

	/** The View the window's image was made from (null when made from a resource). */
	public View getView() {
		return descriptor.view;
	}

	/** A tap on the window: calls its click listener, if any. */
	public void performClick() {
		if (listener != null) {
			listener.onInfoWindowClick();
		}
	}
}
