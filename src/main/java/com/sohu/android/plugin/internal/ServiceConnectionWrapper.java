/*
 * Stands in for a caller's ServiceConnection when binding to the proxy service: once the proxy
 * connects it asks the proxy binder for the plugin service named in its intent, and it forwards
 * disconnects to the caller under the plugin component.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

class ServiceConnectionWrapper implements ServiceConnection {
	private ServiceBridge stub;
	ServiceConnection connection;
	Intent intent;
	final PluginServiceProxy outer;
	
	public ServiceConnectionWrapper(PluginServiceProxy outer, ServiceConnection connection, Intent intent) {
		super();
		this.outer = outer;
		this.connection = connection;
		this.intent = intent;
	}

	public void unregister() {
		// stub is set only in onServiceConnected, so unregistering before the proxy connected
		// throws.
		if (this.stub == null) {
			throw new IllegalArgumentException("Service not registered: " + this.connection);
		}
		try {
			this.stub.releaseBinding(this.intent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			this.stub = ProxyServiceStub.asInterface(service);
			this.stub.bindService(this.intent, new ConnectionCallbackAdapter(this));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Reports the plugin component from the wrapped intent rather than the proxy name the
		// system passed.
		this.connection.onServiceDisconnected(this.intent.getComponent());
	}
}
