/*
 * Serves bind and release requests from client wrappers against the proxy's records, counting the
 * clients holding each plugin service's binder and calling the plugin's onBind, onRebind and
 * onUnbind at the matching counts.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

class ProxyBinder extends ProxyServiceStub {
	final PluginServiceProxy outer;
	
	ProxyBinder(PluginServiceProxy proxy) {
		this.outer = proxy;
	}
	
	final void connectAndCallback(Intent targetIntent, ServiceCallback callback) {
		try {
			ServiceRecord record = this.outer.getOrCreateRecord(targetIntent);
			// onBind runs only while no binder is cached; with a cached binder and a count of 0,
			// as after the last release, onRebind runs instead.
			if (record.binder == null) {
				record.binder = record.service.onBind(targetIntent);
			} else if (record.bindCount == 0) {
				record.service.onRebind(targetIntent);
			}
			record.bindCount++;
			callback.onConnected(targetIntent.getComponent(), record.binder);
		} catch (Exception e) {
			// Any failure is reported as a null binder, which ConnectionCallbackAdapter turns into
			// an unbind.
			callback.onConnected(targetIntent.getComponent(), null);
		}
	}

	@Override
	public void releaseBinding(Intent intent) {
		ServiceRecord record = (ServiceRecord) this.outer.records.get(intent.getComponent());
		if (record != null) {
			record.bindCount--;
			// The count is clamped at 0 so extra releases can't push it negative; a service
			// neither started nor destroyed then goes to handleUnbindComplete.
			if (record.bindCount <= 0) {
				record.bindCount = 0;
				record.service.onUnbind(intent);
				if (!record.destroyed && !record.started) {
					this.outer.handleUnbindComplete(intent.getComponent());
				}
			}
		}
	}
	
	@Override
	public void bindService(Intent intent, ServiceCallback callback) {
		SHPluginLoader loader = SHPluginMananger.sharedInstance(this.outer.appContext).loadPlugin(intent.getComponent().getPackageName());
		if (loader.isInited()) {
			connectAndCallback(intent, callback);
			return;
		}
		// An uninitialised plugin is first initialised or upgraded from the server, and
		// InitCallback continues the bind.
		SHPluginMananger.sharedInstance(this.outer.appContext).initOrUpgradePluginFromServer(loader.getPluginInfo().pluginName, new InitCallback(this, intent, callback));
	}
}
