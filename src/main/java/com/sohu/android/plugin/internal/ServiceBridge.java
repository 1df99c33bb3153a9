package com.sohu.android.plugin.internal;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the proxy service's binder offers its clients.
 */
interface ServiceBridge extends IInterface {
	void bindService(Intent intent, ServiceCallback callback) throws RemoteException;

	void releaseBinding(Intent intent) throws RemoteException;
}
