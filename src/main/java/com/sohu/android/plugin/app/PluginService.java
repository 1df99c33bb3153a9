package com.sohu.android.plugin.app;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * Base of a plugin's services. It runs inside the host's ProxyService.
 */
public class PluginService extends ContextWrapper {
    private ProxyService proxy;

    public PluginService() {
        super(null);
    }

    public void setProxy(ProxyService proxy) {
        this.proxy = proxy;
    }

    public ProxyService getProxy() {
        return proxy;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void onCreate() {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onRebind(Intent intent) {
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public void onLowMemory() {
    }

    public void onTaskRemoved(Intent rootIntent) {
    }

    public void onTrimMemory(int level) {
    }
}
