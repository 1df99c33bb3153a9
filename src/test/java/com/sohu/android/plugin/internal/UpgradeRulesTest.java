package com.sohu.android.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sohu.android.plugin.PluginCoreTest;
import com.sohu.android.plugin.PluginTestSupport;
import com.sohu.android.plugin.helper.PluginPrefs;
import com.sohu.android.plugin.network.PluginHttpClient.PluginUpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    @Test
    public void rollbackEntryUninstallsBackToTheBuiltInVersion() throws Exception {
        manager().installPlugin(PLUGIN, PluginCoreTest.serverApk("com.sohu.test.plugin.apk"));
        SHPluginLoader loader = manager().loadPlugin(PLUGIN);
        List<Integer> states = new ArrayList<Integer>();
        loader.addPluginInitFromServerCallback(states::add);
        PluginUpdateInfo rollback = new PluginUpdateInfo();
        rollback.pluginName = PLUGIN;
        rollback.rollback = 1;
        assertTrue(UpgradeManager.getInstance(app).enqueueUpdates(new PluginUpdateInfo[]{rollback}, false, false, false).isEmpty());
        assertFalse(loader.isInstalled());
        assertEquals(1, loader.getCurrentVersion());
        assertEquals(List.of(6), states);
    }

    @Test
    public void unreadableReplyGivesState3AndSchedulesARecheck() {
        List<Integer> states = new ArrayList<Integer>();
        manager().loadPlugin(PLUGIN).addPluginInitFromServerCallback(states::add);
        List<String> names = List.of(PLUGIN);
        long before = System.currentTimeMillis();
        new UpdateSuccessCallback(UpgradeManager.getInstance(app), false, false, PLUGIN, names).onResponse(null, null);
        assertEquals(List.of(3), states);
        assertTrue(PluginPrefs.getInstance(app).getUpdateTime(PLUGIN) >= before + 43200000L);
    }
}
