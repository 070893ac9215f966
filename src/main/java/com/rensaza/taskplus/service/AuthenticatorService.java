/*
 * Creates the authenticator once per service instance in onCreate. Every client that binds gets
 * its binder, through which AccountManager reaches it.
 */
package com.rensaza.taskplus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 绑定任务+账户认证器的服务
 */
public class AuthenticatorService extends Service {
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
