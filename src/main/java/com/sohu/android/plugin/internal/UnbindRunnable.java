package com.sohu.android.plugin.internal;

import android.content.ComponentName;

/**
 * Destroys a plugin service that no connection holds any more.
 */
class UnbindRunnable implements Runnable {
	final PluginServiceProxy outer;
	final ComponentName component;

	UnbindRunnable(PluginServiceProxy outer, ComponentName component) {
		this.outer = outer;
		this.component = component;
	}

	@Override
	public void run() {
		ServiceRecord record = (ServiceRecord) outer.records.get(component);
		if (record != null && record.bindCount <= 0 && !record.destroyed) {
			record.destroyed = true;
			outer.records.remove(component);
			record.service.onDestroy();
		}
	}
}
