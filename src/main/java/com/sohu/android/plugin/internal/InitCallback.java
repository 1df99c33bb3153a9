package com.sohu.android.plugin.internal;

import android.content.Intent;

/**
 * Connects a bind request once its plugin is initialised; a failed init connects with no binder.
 */
class InitCallback implements SHPluginMananger.InitFromServerListener {
	final ProxyBinder binder;
	final Intent intent;
	final ServiceCallback callback;

	InitCallback(ProxyBinder binder, Intent intent, ServiceCallback callback) {
		this.binder = binder;
		this.intent = intent;
		this.callback = callback;
	}

	@Override
	public void onPluginInited(SHPluginLoader loader, boolean success) {
		if (success) {
			binder.connectAndCallback(intent, callback);
		} else {
			callback.onConnected(intent.getComponent(), null);
		}
	}

	@Override
	public void onStateChanged(int newState) {
	}
}
