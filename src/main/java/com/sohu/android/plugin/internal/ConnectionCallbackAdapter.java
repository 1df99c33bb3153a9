/*
 * Relays the plugin binder back to the caller's ServiceConnection under the plugin component from
 * the wrapped intent; a null binder instead tears the binding down through the proxy's
 * unbindConnection.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.IBinder;

class ConnectionCallbackAdapter extends ServiceCallback.ServiceCallbackStub {
	final ServiceConnectionWrapper wrapper;
	
	ConnectionCallbackAdapter(ServiceConnectionWrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onConnected(ComponentName name, IBinder binder) {
		if (binder != null) {
			this.wrapper.connection.onServiceConnected(this.wrapper.intent.getComponent(), binder);
		} else {
			this.wrapper.outer.unbindConnection(this.wrapper.connection);
		}
	}
}
