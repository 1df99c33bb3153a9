package com.sohu.android.plugin.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 1 runs the scheduled upgrade check; obj is the plugin name, or null for all plugins.
 */
class UpgradeHandler extends Handler {
	final UpgradeManager owner;

	UpgradeHandler(UpgradeManager owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			owner.checkPlugin((String) msg.obj);
		}
	}
}
