package com.sohu.android.plugin.content;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;

public interface PluginContext {
    String getHostPackageName();

    SHPluginLoader getPluginLoader();

    Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter);

    Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler);

    void unregisterReceiver(PluginBroadcastReceiver receiver);
}
