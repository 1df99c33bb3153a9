/*
 * Resolves a start request by passing the saved flags and startId to the record's service and
 * keeping its onStartCommand result in the holder.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

class ServiceStartCallback implements ResultCallback {
	final PluginServiceProxy outer;
	final ResultHolder holder;
	final int flags;
	final int startId;

	ServiceStartCallback(PluginServiceProxy outer, ResultHolder holder, int flags, int startId) {
		this.outer = outer;
		this.holder = holder;
		this.flags = flags;
		this.startId = startId;
	}

	@Override
	public void onResolved(Intent intent, ServiceRecord record) {
		// Set before onStartCommand runs; UnbindRunnable clears it when the service is stopped.
		record.started = true;
		holder.result = record.service.onStartCommand(intent, flags, startId);
	}
}
