package com.sohu.android.plugin.internal;

/**
 * Stops the proxy service once no plugin service runs in it.
 */
class DestroyRunnable implements Runnable {
	final PluginServiceProxy outer;

	DestroyRunnable(PluginServiceProxy outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		if (outer.records.isEmpty() && outer.getProxyService() != null) {
			outer.getProxyService().stopSelf();
		}
	}
}
