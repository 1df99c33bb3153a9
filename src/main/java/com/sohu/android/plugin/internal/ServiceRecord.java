package com.sohu.android.plugin.internal;

import android.os.IBinder;

import com.sohu.android.plugin.app.PluginService;

/**
 * A running plugin service, its binder once bound, and how many connections hold it.
 */
class ServiceRecord {
	final PluginServiceProxy owner;
	PluginService service;
	IBinder binder;
	int bindCount;
	boolean destroyed;

	ServiceRecord(PluginServiceProxy owner) {
		this.owner = owner;
	}
}
