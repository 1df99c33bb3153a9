/*
 * Calls downloadAndInstall on the upgrade receiver's owner for one plugin name, packaged as a
 * Runnable to be posted.
 */
package com.sohu.android.plugin.internal;

class DownloadSuccessRunnable implements Runnable {
	final UpgradeReceiver receiver;
	final String pluginName;

	DownloadSuccessRunnable(UpgradeReceiver receiver, String pluginName) {
		this.receiver = receiver;
		this.pluginName = pluginName;
	}

	@Override
	public void run() {
		receiver.owner.downloadAndInstall(pluginName);
	}
}
