/*
 * Feeds UpgradeManager.enqueueUpdates hand-built update entries rather than a server answer. It
 * checks what enqueueUpdates does with a bad md5 and with a mobile network. update() makes an
 * entry for version 2 of the test plugin with a declared size of 1000 bytes and the given md5.
 */
package com.sohu.android.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sohu.android.plugin.PluginTestSupport;
import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.network.PluginHttpClient.PluginUpdateInfo;
import com.sohu.news.log.LogManager;
import com.sohu.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDownloadRulesTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    static PluginUpdateInfo update(String md5) {
        PluginUpdateInfo info = new PluginUpdateInfo();
        info.pluginName = PLUGIN;
        info.versionCode = 2;
        info.url = "https://api.plugin-update.example/files/com.sohu.test.plugin.apk";
        info.md5 = md5;
        info.fileSize = 1000;
        return info;
    }

    @Test
    public void badMd5GivesState5AndAFailureLog() throws Exception {
        // The server still serves the APK for the download; the finally stops it even when the
        // wait times out.
        StubServer server = new StubServer(new File(System.getProperty("plugins.dir"), "server"), true);
        try {
            LogManager.entries.clear();
            List<Integer> states = new CopyOnWriteArrayList<Integer>();
            manager().loadPlugin(PLUGIN).addPluginInitFromServerCallback(states::add);
            // With md5 "00" the test expects state 5 and an upgrade-f entry naming old version 1
            // and new version 2.
            UpgradeManager.getInstance(app).enqueueUpdates(new PluginUpdateInfo[]{update("00")}, false, false, false);
            waitFor(() -> states.contains(5));
            assertTrue(LogManager.entries.get(0).contains("statType=upgrade-f&objType=com.sohu.test.plugin&old-v=1&new-v=2"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onAMobileNetworkTheHostsDialogDecidesTheAllowedNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        List<String> asked = new CopyOnWriteArrayList<String>();
        // The host's dialog factory is replaced by one that records the message and answers
        // cancel.
        STeamerConfiguration.getInstance().setDialogFactory((context, title, message, ok, cancel, result) -> {
            asked.add(message);
            result.cancel();
        });
        try {
            PluginUpdateInfo info = update(null);
            // Runs on its own thread while waitFor keeps idling the main looper, so enqueueUpdates
            // can finish even if it waits on work posted there.
            Thread worker = new Thread(() -> UpgradeManager.getInstance(app).enqueueUpdates(new PluginUpdateInfo[]{info}, false, true, true));
            worker.start();
            waitFor(() -> !worker.isAlive());
            assertEquals(1, asked.size());
            // The mobile network must bring exactly one question, and the cancel must leave
            // netType at 2 on the entry.
            assertEquals(2, info.netType);
        } finally {
            // Reset so later tests in the JVM don't get the cancelling factory.
            STeamerConfiguration.getInstance().setDialogFactory(null);
        }
    }
}
