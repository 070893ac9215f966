/*
 * Stand-in for the Baidu map SDK's MapView (a renderer): a plain stand-in, not the vendor's code.
 * A plain View (it can be inflated from XML) that draws only a plain background; getMap() gives the
 * BaiduMap that keeps what is put on the map. The lifecycle calls have nothing to pause or free.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
		plainBackground();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		plainBackground();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		plainBackground();
	}

	private void plainBackground() {
		if (getBackground() == null) {
			setBackgroundColor(0xFFEFEBE3);
		}
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
