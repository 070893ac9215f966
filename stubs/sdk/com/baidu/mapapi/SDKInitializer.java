/*
 * Stand-in for the Baidu map SDK's SDKInitializer: a plain stand-in, not the vendor's code.
 * There is no engine to load; initialize only keeps the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context appContext;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}
}
