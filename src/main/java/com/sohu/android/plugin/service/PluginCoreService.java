/*
 * Background worker that dispatches plugin maintenance work by the intent's integer subAction: 1
 * schedules update checks, and 2 starts a download described by the intent extras. As an
 * IntentService it handles intents one at a time on a worker thread. It obtains the network
 * monitor on every intent before dispatching.
 */
package com.sohu.android.plugin.service;

import android.app.IntentService;
import android.content.Intent;

import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.download.DownloadManager.DownloadRequest;
import com.sohu.android.plugin.internal.NetworkStateMonitor;
import com.sohu.android.plugin.internal.UpgradeManager;

public final class PluginCoreService extends IntentService {

    public PluginCoreService() {
        super("PluginCoreService");
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        NetworkStateMonitor.getInstance(this);
        if (intent != null) {
            switch (intent.getIntExtra("subAction", 0)) {
            case 1: {
                final UpgradeManager manager = UpgradeManager.getInstance(this);
                // Checks immediately when extra.CHECKNOW is true; otherwise it asks for a check
                // delayed by 5000 ms.
                if (intent.getBooleanExtra("extra.CHECKNOW", false)) {
                    manager.checkAll();
                } else {
                    manager.checkDelayed(5000L);
                }
                DownloadManager.getDownloadManager(this.getApplicationContext());
                break;
            }
            case 2: {
                // All extras of the intent are handed to the request, so the sender must put the
                // download details there.
                final DownloadRequest request = new DownloadRequest(intent.getExtras());
                DownloadManager.getDownloadManager(getApplicationContext()).download(request);
                break;
            }
            // A missing subAction reads as 0, and it does nothing beyond the monitor call, as does
            // any unknown value.
            default:
                break;
            }
        }
    }
}
