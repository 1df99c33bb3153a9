/*
 * Client-side binder stub for PluginServiceBinderCallback. onServiceBinder packs a component name
 * and a binder into a parcel and sends them synchronously to the remote object. The receiving side
 * must read the same layout: interface token, a presence flag followed by the ComponentName when
 * present, then a strong binder.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PluginServiceBinderCallbackProxy
        implements PluginServiceBinderCallback {
    private IBinder mRemote;

    PluginServiceBinderCallbackProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    @Override
    public void onServiceBinder(ComponentName name, IBinder binder) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.sohu.android.plugin.internal.PluginServiceBinderCallback");
            // The 1/0 flag tells the reader whether a ComponentName follows.
            if (name != null) {
                _data.writeInt(1);
                name.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            if (binder != null) {
                _data.writeStrongBinder(binder);
            } else {
                _data.writeStrongBinder(null);
            }
            // Transaction code 1 with flags 0 is a blocking call; readException rethrows any
            // exception the remote side wrote into the reply.
            mRemote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            // Recycling in finally returns both pooled parcels even when transact or readException
            // throws.
            _reply.recycle();
            _data.recycle();
        }
    }
}
