/*
 * Connection callback carrying a component name and its binder; the nested stub makes any
 * implementation its own local Binder.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

interface ServiceCallback extends IInterface {
	void onConnected(ComponentName name, IBinder binder);

	abstract class ServiceCallbackStub extends Binder implements ServiceCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
