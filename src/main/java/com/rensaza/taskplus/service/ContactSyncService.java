/*
 * Shares one ContactSyncAdapter across all instances of the service. It is created lazily in
 * onCreate under a lock, and its binder is returned on each bind.
 */
package com.rensaza.taskplus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rensaza.taskplus.adapter.ContactSyncAdapter;

/**
 * 绑定联系人同步适配器（com.rensaza.taskplus.contact）的服务
 */
public class ContactSyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static ContactSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				// Uses the application context, because the adapter outlives this service in the
				// static field.
				sSyncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
