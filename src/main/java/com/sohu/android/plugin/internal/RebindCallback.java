/*
 * Once an intent is resolved to a service record, calls onRebind with that intent on the record's
 * service.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

class RebindCallback implements ResultCallback {
	final PluginServiceProxy outer;

	RebindCallback(PluginServiceProxy outer) {
		this.outer = outer;
	}

	@Override
	public void onResolved(Intent intent, ServiceRecord record) {
		record.service.onRebind(intent);
	}
}
