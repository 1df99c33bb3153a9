/*
 * A binder interface with one callback that receives a service's component name and its IBinder.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

interface PluginServiceBinderCallback extends IInterface {
	void onServiceBinder(ComponentName name, IBinder binder) throws RemoteException;
}
