/*
 * On a failed update request, moves the next check 43200000 ms (12 hours) out for the named
 * plugin, or globally when none was named, and sets state 3 on every requested plugin.
 */
package com.sohu.android.plugin.internal;

import com.sohu.android.plugin.network.BaseHttpClient.HttpErrorCallBack;

import java.net.URL;
import java.util.Collection;

class UpdateErrorCallback implements HttpErrorCallBack {
	final UpgradeManager owner;
	final String pluginName;
	final Collection pluginNames;
	
	UpdateErrorCallback(UpgradeManager owner, String pluginName, Collection pluginNames) {
		this.owner = owner;
		this.pluginName = pluginName;
		this.pluginNames = pluginNames;
	}

	@Override
	public void onException(URL url, Exception e) {
		this.owner.scheduleCheck(43200000L, this.pluginName);
		this.owner.notifyState(this.pluginNames, 3);	
	}
}
