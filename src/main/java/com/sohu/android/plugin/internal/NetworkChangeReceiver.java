/*
 * Reacts to connectivity broadcasts by refreshing the shared monitor's network type. Only when the
 * type changes to a positive value does it ask for an immediate upgrade check and tell the
 * download manager to resume its tasks.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.download.DownloadManager;

class NetworkChangeReceiver extends BroadcastReceiver {
    final NetworkStateMonitor monitor;

    NetworkChangeReceiver(NetworkStateMonitor networkStateMonitor) {
        this.monitor = networkStateMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int oldType = monitor.networkType;
        monitor.refreshNetworkType();
        // The value read before the refresh is the baseline, so repeated broadcasts for an
        // unchanged network do nothing, and a new type of zero or below starts no work.
        if (oldType != monitor.networkType) {
            if (monitor.networkType > 0) {
                UpgradeManager.getInstance(monitor.context).checkNow();
                DownloadManager.getDownloadManager(monitor.context).resumeAllTask();
            }
        }
    }
}
