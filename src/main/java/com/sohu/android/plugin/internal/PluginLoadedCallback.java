/*
 * Once a plugin is loaded, turns the request into a concrete plugin service intent, makes sure
 * that service is running, and passes both to the result callback.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;

class PluginLoadedCallback implements SHPluginMananger.InitPluginFeatureResult {
	final Intent intent;
	final Intent fallbackIntent;
	final ResultCallback callback;
	final PluginServiceProxy outer;
	
	PluginLoadedCallback(PluginServiceProxy proxy, Intent intent, Intent fallbackIntent, ResultCallback callback) {
		super();
		this.outer = proxy;
		this.intent = intent;
		this.fallbackIntent = fallbackIntent;
		this.callback = callback;
	}

	@Override
	public void onPluginLoaded(SHPluginLoader loader) {
		Intent fallbackRelativeIntent = this.intent;
		if (fallbackRelativeIntent == null) {
			// With no explicit plugin intent, a copy of the outer intent with its component
			// cleared goes to the loader; its return value is ignored, so only changes it makes to
			// the copy count.
			fallbackRelativeIntent = new Intent(this.fallbackIntent);
			fallbackRelativeIntent.setComponent(null);
			loader.getPluginServiceInfo(fallbackRelativeIntent);
		}
		// If no component was found, the callback is never called.
		if (fallbackRelativeIntent.getComponent() != null) {
			// Extras are unparcelled with the plugin's class loader so classes defined by the
			// plugin can be read.
			fallbackRelativeIntent.setExtrasClassLoader(loader.getClassLoader());
			ServiceRecord record = this.outer.getOrCreateRecord(fallbackRelativeIntent);
			this.callback.onResolved(fallbackRelativeIntent, record);
		}
	}
}
