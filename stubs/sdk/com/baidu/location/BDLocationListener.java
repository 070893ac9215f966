/*
 * Stand-in for the Baidu location SDK's BDLocationListener (a device callback): a plain stand-in,
 * not the vendor's code. LocationClient calls onReceiveLocation on the main thread with each fix.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
