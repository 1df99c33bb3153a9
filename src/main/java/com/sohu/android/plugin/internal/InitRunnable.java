/*
 * Runs a plugin loader's init as a task and always hands the outcome to the listener through
 * deliverInitResult, with success true only if init returned without throwing.
 */
package com.sohu.android.plugin.internal;

import com.sohu.android.plugin.crash.CrashReporter;

class InitRunnable implements Runnable {
	final SHPluginLoader loader;
	final SHPluginLoader.InitListener callback;
	
	InitRunnable(SHPluginLoader loader, SHPluginLoader.InitListener callback) {
		super();
		this.loader = loader;
		this.callback = callback;
	}

	@Override
	public void run() {
		boolean success = false;
		try {
			this.loader.init();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The saved error carries the loader's deploy directory and both plugin directories,
			// so a report shows where init was working.
			Throwable error = new RuntimeException("this exception will not restart tha app. Using dir:" + this.loader.pluginInfo.deployDir + ", internal dir:" + SHPluginMananger.mananger.getSTeamerDir() + ", external dir:" + SHPluginMananger.mananger.getExternalSTeamerDir(), e);
			CrashReporter.saveError(error);
		}
		this.loader.deliverInitResult(this.callback, success);
	}
}
