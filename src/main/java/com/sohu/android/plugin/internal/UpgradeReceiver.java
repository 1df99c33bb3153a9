package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

class UpgradeReceiver extends BroadcastReceiver {
	final UpgradeManager owner;
	
	UpgradeReceiver(UpgradeManager upm) {
		this.owner = upm;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String str = intent.getAction().toString();
		String pName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
		if ("com.sohu.plugin.action.DOWNLOAD_FAILED".equals(str)) {
			this.owner.reportFailure(pName);
			Collection collection = this.owner.helper.getUpgradingDepends(pName);
			this.owner.notifyState(collection, 5);
		} else if ("com.sohu.plugin.action.DOWNLOAD_SUCCESS".equals(str)) {
			PluginHandlerThread.defaultHandler().post(new DownloadSuccessRunnable(this, pName));
		} else if (Intent.ACTION_DATE_CHANGED.equals(str)) {
			this.owner.checkAll();
		}
	}
}
