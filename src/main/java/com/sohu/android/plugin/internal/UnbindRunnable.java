/*
 * Looks the component's record up in the proxy's records; a component with no record is ignored.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;

/**
 * Stops a plugin service: it is destroyed once no connection holds it.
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
		if (record == null) {
			return;
		}
		record.started = false;
		// A record still bound only loses its started flag; the destroyed flag stops onDestroy
		// from running twice, and the record leaves records before onDestroy is called.
		if (record.bindCount <= 0 && !record.destroyed) {
			record.destroyed = true;
			outer.records.remove(component);
			record.service.onDestroy();
		}
	}
}
