package com.sohu.android.plugin.internal;

import android.os.IBinder;

import com.sohu.android.plugin.app.PluginService;

/**
 * A running plugin service, its binder once bound, how many connections hold it, and whether
 * it was started (a started service outlives its last unbind until it is stopped).
 */
class ServiceRecord {
	final PluginServiceProxy owner;
	PluginService service;
	IBinder binder;
	int bindCount;
	boolean destroyed;
	boolean started;

	ServiceRecord(PluginServiceProxy owner) {
		this.owner = owner;
	}
}
