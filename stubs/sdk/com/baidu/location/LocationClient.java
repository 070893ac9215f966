/*
 * Stand-in for the Baidu location SDK's LocationClient (a device): a plain stand-in, not the vendor's
 * code. start() and requestLocation() deliver a BDLocation to the registered listeners, posted on the
 * main Looper, so a listener registered right after start() still gets the fix. With a scan span of
 * 1000 ms or more, fixes repeat at that interval until stop().
 *
 * The position is a setting, read at each fix from JVM system properties:
 *   taskplus.location.lat  (default 39.9087)
 *   taskplus.location.lng  (default 116.3975)
 *   taskplus.location.addr (default 北京市东城区东长安街; GeoCoder's stand-in uses the same setting)
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	/**
	 * Every fix reports 10 m accuracy, where the SDK reports the accuracy of the fix it got.
	 */
	private static final float RADIUS = 10f;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	// stop() is also called from worker threads (TaskProcessDynamicActivity).
	private volatile boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = new BDLocation(
					Double.parseDouble(System.getProperty("taskplus.location.lat", "39.9087")),
					Double.parseDouble(System.getProperty("taskplus.location.lng", "116.3975")),
					RADIUS,
					System.getProperty("taskplus.location.addr", "北京市东城区东长安街"));
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
			// A listener may have stopped the client.
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here, while the SDK's client uses it to reach the device's location
	 * services.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for a fix now; only while started. A fix already waiting is replaced, not doubled. */
	public void requestLocation() {
		if (!started) {
			return;
		}
		handler.removeCallbacks(fix);
		handler.post(fix);
	}
}
