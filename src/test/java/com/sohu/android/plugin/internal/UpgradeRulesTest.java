/*
 * Checks three upgrade rules. A rollback answer from the server removes an installed upgrade. A
 * date-change broadcast starts a check. An unreadable update reply gives state 3 and pushes the
 * next check back.
 */
package com.sohu.android.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sohu.android.plugin.PluginCoreTest;
import com.sohu.android.plugin.PluginTestSupport;
import com.sohu.android.plugin.helper.PluginPrefs;
import com.sohu.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    @Test
    public void rollbackEntryUninstallsBackToTheBuiltInVersion() throws Exception {
        manager().installPlugin(PLUGIN, PluginCoreTest.serverApk("com.sohu.test.plugin.apk"));
        SHPluginLoader loader = manager().loadPlugin(PLUGIN);
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        loader.addPluginInitFromServerCallback(states::add);
        File folder = Files.createTempDirectory("server").toFile();
        // The folder holds only the rollback marker, so StubServer answers with a rollback entry
        // and no newer APK.
        new File(folder, PLUGIN + ".rollback").createNewFile();
        StubServer server = new StubServer(folder, true);
        try {
            UpgradeManager.getInstance(app).checkPlugin(PLUGIN);
            waitFor(() -> states.contains(8));
        } finally {
            server.stop();
        }
        assertEquals(List.of(1, 6, 8), states);
        assertFalse(loader.isInstalled());
        // After 1, 6, 8 the plugin counts as not installed and is back at version 1.
        assertEquals(1, loader.getCurrentVersion());
    }

    @Test
    public void dateChangeStartsACheck() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        manager().loadPlugin(PLUGIN).addPluginInitFromServerCallback(states::add);
        // UpgradeManager is created before the date change is sent, so the broadcast finds it in
        // place.
        UpgradeManager.getInstance(app);
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        waitFor(() -> states.contains(1));
    }

    @Test
    public void unreadableReplyGivesState3AndSchedulesARecheck() {
        List<Integer> states = new ArrayList<Integer>();
        manager().loadPlugin(PLUGIN).addPluginInitFromServerCallback(states::add);
        List<String> names = List.of(PLUGIN);
        long before = System.currentTimeMillis();
        // The assert right after uses no waitFor, so the test expects onResponse to report state 3
        // before it returns; the null reply plays the unreadable answer.
        new UpdateSuccessCallback(UpgradeManager.getInstance(app), false, false, PLUGIN, names).onResponse(null, null);
        assertEquals(List.of(3), states);
        // 43,200,000 ms is 12 hours: the next check time must be at least that far past the start
        // of the call.
        assertTrue(PluginPrefs.getInstance(app).getUpdateTime(PLUGIN) >= before + 43200000L);
    }
}
