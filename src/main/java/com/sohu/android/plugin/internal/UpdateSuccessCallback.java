/*
 * Handles the update server's answer: the update list is queued for download through
 * enqueueUpdates, then the requested plugins' state is set from the result.
 */
package com.sohu.android.plugin.internal;

import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.network.BaseHttpClient.HttpSuccessCallBack;
import com.sohu.android.plugin.network.PluginHttpClient.PluginUpdateInfo;

import java.net.URL;
import java.util.Collection;
import java.util.List;

class UpdateSuccessCallback implements HttpSuccessCallBack {
	final UpgradeManager owner;
	final boolean showDialog;
	final boolean autoDownload;
	final String pluginName;
	final Collection pluginNames;
	
	UpdateSuccessCallback(final UpgradeManager owner, final boolean showDialog, final boolean autoDownload, final String pluginName, final Collection pluginNames) {
		this.owner = owner;
		this.showDialog = showDialog;
		this.autoDownload = autoDownload;
		this.pluginName = pluginName;
		this.pluginNames = pluginNames;
	}

	public void handleUpdateResponse(URL url, PluginUpdateInfo[] info) {
		try {
			List updatedPlugins = this.owner.enqueueUpdates(info, false, this.showDialog, this.autoDownload);
			// Example: checking plugin A whose update needs B queues [B, A], so state 2 goes to
			// both; if A is missing from the list, or all plugins were checked, state 8 goes to
			// every requested plugin.
			if (TextUtils.isEmpty(this.pluginName) || !updatedPlugins.contains(this.pluginName)) {
				this.owner.notifyState(this.pluginNames, 8);
			} else {
				this.owner.notifyState(updatedPlugins, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SHPlugin", "update error");
			// Any failure is handled like a network error: retry in 12 hours and state 3.
			this.owner.scheduleCheck(43200000L, this.pluginName);
			this.owner.notifyState(this.pluginNames, 3);
		}
	}

	@Override
	public void onResponse(URL url, Object userData) {
		handleUpdateResponse(url, (PluginUpdateInfo[]) userData);
		
	}
}
