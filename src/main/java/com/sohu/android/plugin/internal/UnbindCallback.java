/*
 * Resolves an unbind request by calling onUnbind on the record's service with the intent and
 * keeping its answer in the holder.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

class UnbindCallback implements ResultCallback {
	final PluginServiceProxy outer;
	final ResultHolder holder;

	UnbindCallback(PluginServiceProxy outer, ResultHolder holder) {
		this.outer = outer;
		this.holder = holder;
	}

	@Override
	public void onResolved(Intent intent, ServiceRecord record) {
		holder.result = record.service.onUnbind(intent);
	}
}
