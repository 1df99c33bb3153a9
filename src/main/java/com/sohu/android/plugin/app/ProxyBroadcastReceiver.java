package com.sohu.android.plugin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * From the manifest, it hands a broadcast carrying "pluginName" to the receiver that the plugin's
 * manifest filters name. Built around a registered PluginBroadcastReceiver, it hands it every
 * broadcast with the plugin context that registered it.
 */
public class ProxyBroadcastReceiver extends BroadcastReceiver {
    private final PluginBroadcastReceiver receiver;
    private final Context pluginContext;

    public ProxyBroadcastReceiver() {
        receiver = null;
        pluginContext = null;
    }

    public ProxyBroadcastReceiver(PluginBroadcastReceiver receiver, Context pluginContext) {
        this.receiver = receiver;
        this.pluginContext = pluginContext;
        receiver.proxyReceiver = this;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (receiver != null) {
            receiver.onReceive(pluginContext, intent);
            return;
        }
        String pluginName = intent.getStringExtra("pluginName");
        if (TextUtils.isEmpty(pluginName)) {
            return;
        }
        SHPluginMananger.sharedInstance(context).initPluginInBackground(pluginName, new SHPluginMananger.InitPluginFeatureResult() {
            @Override
            public void onPluginLoaded(SHPluginLoader loader) {
                Intent target = new Intent(intent);
                target.setComponent(null);
                String className = loader.resolveComponent(target, 2);
                if (className == null) {
                    return;
                }
                target.setExtrasClassLoader(loader.getClassLoader());
                try {
                    ((PluginBroadcastReceiver) loader.newComponent(className)).onReceive(loader.getPluginBaseContext(), target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
