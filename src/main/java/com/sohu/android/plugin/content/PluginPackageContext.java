/*
 * Gives the context returned for another plugin's package the PluginContext interface. The host
 * package name, the loader and the plugin-receiver calls are forwarded to the wrapped context, and
 * all other calls use plain ContextWrapper delegation. The wrapped context is set only when the
 * base implements PluginContext.
 */
package com.sohu.android.plugin.content;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;

public class PluginPackageContext extends ContextWrapper implements PluginContext {

	private PluginContext wrappedContext;

	public PluginPackageContext(Context base) {
		super(base);
		// Stays null when base is null or not a PluginContext. Only getPluginLoader tolerates
		// that; the other forwarders dereference the field.
		this.wrappedContext = (base != null && (base instanceof PluginContext) ? (PluginContext) base : null);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// A new base replaces the forwarding target only if it is a PluginContext; otherwise the
		// earlier target is kept.
		super.attachBaseContext(base);
		if (base instanceof PluginContext) {
			wrappedContext = (PluginContext) base;
		}
	}

	@Override
	public String getHostPackageName() {
		return wrappedContext.getHostPackageName();
	}

	@Override
	public SHPluginLoader getPluginLoader() {
		// Null-guarded: returns null when no plugin context is wrapped.
		return (wrappedContext == null) ? null : wrappedContext.getPluginLoader();
	}

	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter) {
		return wrappedContext.registerReceiver(receiver, filter);
	}

	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
		return wrappedContext.registerReceiver(receiver, filter, broadcastPermission, scheduler);
	}

	@Override
	public void unregisterReceiver(PluginBroadcastReceiver receiver) {
		wrappedContext.unregisterReceiver(receiver);
	}
}
