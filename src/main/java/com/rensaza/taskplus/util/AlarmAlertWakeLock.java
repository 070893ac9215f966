/*
 * Holds one process-wide CPU wake lock that also wakes the device when acquired. A second acquire
 * is ignored while a lock exists, and release drops the reference so the next acquire creates a
 * new one.
 */
package com.rensaza.taskplus.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 闹钟响起时让 CPU 保持唤醒，直到提醒界面关闭（AlarmShowActivity.onDestroy 释放）。
 */
public class AlarmAlertWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"TaskPlus:AlarmAlertWakeLock");
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			if (sCpuWakeLock.isHeld()) {
				sCpuWakeLock.release();
			}
			sCpuWakeLock = null;
		}
	}
}
