/*
 * Keeps one lazily created, process-wide record of the current network type. It registers a
 * connectivity receiver whose callbacks run on the plugin handler thread. That receiver reads
 * networkType, calls refreshNetworkType and compares the two values, so this field is state shared
 * between the two classes.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.utils.NetWorkUtils;

public class NetworkStateMonitor {
    private static NetworkStateMonitor instance;
    Context context;
    int networkType;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver receiver;

    /**
     * networkType is read before registerReceiver so the first broadcast already has a baseline to
     * compare against.
     */
    private NetworkStateMonitor(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //一个普通的广播监听类，NetworkChangeReceiver
        receiver    = new NetworkChangeReceiver(this);
        networkType = NetWorkUtils.getNetWorkType(connectivityManager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter, null, PluginHandlerThread.defaultHandler());
    }

    /**
     * Double-checked creation that stores the application context. Only the first caller's context
     * is used; later arguments are ignored.
     */
    public static NetworkStateMonitor getInstance(Context context)
    {
        if (instance == null)
            synchronized (NetworkStateMonitor.class)
            {
                if (instance == null)
                    instance = new NetworkStateMonitor(context.getApplicationContext());
            }
        return instance;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    /**
     * Overwrites the cached value with a fresh reading from the ConnectivityManager; the
     * receiver's change detection depends on this write.
     */
    public int refreshNetworkType()
    {
        networkType = NetWorkUtils.getNetWorkType(connectivityManager);
        return networkType;
    }
}
