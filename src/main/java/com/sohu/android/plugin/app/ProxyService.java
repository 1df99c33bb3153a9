package com.sohu.android.plugin.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.IBinder;

import com.sohu.android.plugin.internal.PluginServiceProxy;

/**
 * Host service that runs plugin services; every lifecycle call goes to PluginServiceProxy.
 */
public class ProxyService extends Service {
    private PluginServiceProxy proxy() {
        return PluginServiceProxy.getInstance(this);
    }

    /**
     * The plugin named by this proxy's manifest meta-data "pluginName", for intents that name none.
     */
    public String getDefaultPluginName(Intent intent) {
        try {
            ServiceInfo info = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("pluginName");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        proxy().setProxyService(this);
        proxy().onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return proxy().onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        proxy().onRebind(intent);
    }

    /**
     * The system calls this once for each proxy intent, and each is unique. A plugin service hears
     * of its last unbind from the proxy's binder (ProxyBinder.releaseBinding), which counts its
     * connections, so nothing is passed on here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return proxy().onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        proxy().onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        proxy().onConfigurationChanged(config);
    }

    @Override
    public void onLowMemory() {
        proxy().onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        proxy().onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        proxy().onTrimMemory(level);
    }
}
