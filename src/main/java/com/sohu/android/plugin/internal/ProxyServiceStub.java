/*
 * Attaching the interface in the constructor lets asInterface's queryLocalInterface return this
 * very object; a binder from another process gives null there instead.
 */
package com.sohu.android.plugin.internal;

import android.os.Binder;
import android.os.IBinder;

/**
 * The proxy service's binder. Clients in this process use it directly.
 */
abstract class ProxyServiceStub extends Binder implements ServiceBridge {
	static final String DESCRIPTOR = "com.sohu.android.plugin.internal.ServiceBridge";

	ProxyServiceStub() {
		attachInterface(this, DESCRIPTOR);
	}

	static ServiceBridge asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		return (ServiceBridge) binder.queryLocalInterface(DESCRIPTOR);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
