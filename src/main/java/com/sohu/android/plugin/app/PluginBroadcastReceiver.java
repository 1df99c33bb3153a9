package com.sohu.android.plugin.app;

import android.content.Context;
import android.content.Intent;

/**
 * Base of a plugin's receivers. The system sees only its ProxyBroadcastReceiver.
 */
public abstract class PluginBroadcastReceiver {
    ProxyBroadcastReceiver proxyReceiver;

    public abstract void onReceive(Context context, Intent intent);

    public ProxyBroadcastReceiver getProxyReceiver() {
        return proxyReceiver;
    }
}
