/*
 * Adds a theme resource on top of a plugin context and keeps the PluginContext interface. The host
 * package name, the loader and the plugin-receiver calls are forwarded to the wrapped context, and
 * everything else uses ContextThemeWrapper behaviour. The forwarding target can come from the
 * two-argument constructor or from a later attachBaseContext.
 */
package com.sohu.android.plugin.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;

public class PluginThemedContext extends ContextThemeWrapper implements PluginContext {
	private PluginContext wrappedContext;

	/**
	 * Leaves the base and wrappedContext unset until attachBaseContext supplies a base.
	 */
	public PluginThemedContext() {
	}

	public PluginThemedContext(Context base, int themeId) {
		super(base, themeId);
		// A null or non-plugin base leaves wrappedContext null, and then every forwarder except
		// getPluginLoader dereferences null.
		wrappedContext = base == null ? null : ((base instanceof PluginContext) ? (PluginContext) base : null);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Replaces the target only for a PluginContext base, so a plain base keeps any target set
		// earlier.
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
		// The only forwarder here that checks for a missing target.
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
