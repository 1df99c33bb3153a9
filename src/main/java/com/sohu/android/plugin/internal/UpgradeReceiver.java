/*
 * Turns plugin download broadcasts and date changes into UpgradeManager work; the plugin name is
 * the scheme-specific part of the intent data, null for a date change.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

class UpgradeReceiver extends BroadcastReceiver {
	final UpgradeManager owner;
	
	UpgradeReceiver(UpgradeManager owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String pluginName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
		if ("com.sohu.plugin.action.DOWNLOAD_FAILED".equals(action)) {
			// A failed download is reported as an upgrade failure and each plugin queued with it
			// gets state 5.
			this.owner.reportFailure(pluginName);
			Collection collection = this.owner.helper.getUpgradingDepends(pluginName);
			this.owner.notifyState(collection, 5);
		} else if ("com.sohu.plugin.action.DOWNLOAD_SUCCESS".equals(action)) {
			// Installing is posted to the default plugin handler rather than run inside onReceive.
			PluginHandlerThread.defaultHandler().post(new DownloadSuccessRunnable(this, pluginName));
		} else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
			// Each date change triggers a full check without dialogs or auto download.
			this.owner.checkAll();
		}
	}
}
