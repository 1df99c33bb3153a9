/*
 * Runs upgrade checks for the test plugin against StubServer, which serves the plugins.dir server
 * folder over https. The tests compare the state codes the loader reports and the log entries
 * written. check() registers the state callback, starts the check and waits for a final state.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.UpgradeManager;
import com.sohu.news.log.LogManager;
import com.sohu.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";
    StubServer server;
    final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server on the same fixed address, so @After must stop it before the
        // next test binds there again.
        server = new StubServer(new File(System.getProperty("plugins.dir"), "server"), true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void check(String plugin) throws Exception {
        manager().loadPlugin(plugin).addPluginInitFromServerCallback(states::add);
        UpgradeManager.getInstance(app).checkPlugin(plugin);
        // States 1, 2 and 4 keep the wait going; the first state of 3 or more other than 4 ends
        // it, as 6 does in 1, 2, 4, 6.
        waitFor(() -> states.stream().anyMatch(s -> s >= 3 && s != 4));
    }

    @Test
    public void newerVersionOnTheServerIsDownloadedInstalledAndLogged() throws Exception {
        LogManager.entries.clear();
        check(PLUGIN);
        assertEquals(List.of(1, 2, 4, 6), states);
        assertEquals(2, initPlugin(PLUGIN).getPluginPackageInfo().versionCode);
        // LogManager entries read "priority:log", so the first entry must be logged at priority 1
        // and name the old and new versions.
        assertTrue(LogManager.entries.toString(), LogManager.entries.get(0).startsWith("1:c="));
        assertTrue(LogManager.entries.get(0).endsWith("&Type=steamer&statType=upgrade&objType=com.sohu.test.plugin&old-v=1&new-v=2"));
    }

    @Test
    public void sameVersionOnTheServerGivesState8() throws Exception {
        // Installs the server's own APK first, so the server has nothing newer to offer.
        manager().installPlugin(PLUGIN, PluginCoreTest.serverApk("com.sohu.test.plugin.apk"));
        check(PLUGIN);
        assertEquals(List.of(1, 8), states);
    }

    @Test
    public void noNetworkGivesState3() throws Exception {
        // With no active network, 3 must be the only state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check(PLUGIN);
        assertEquals(List.of(3), states);
    }

    @Test
    public void pluginKnownOnlyToTheServerIsFetchedAndInitialised() throws Exception {
        // Stays null until the callback, so waitFor can tell no answer from a failed one.
        final Boolean[] inited = new Boolean[1];
        manager().initOrUpgradePluginFromServer("com.sohu.test.remote", new SHPluginMananger.InitFromServerListener() {
            public void onPluginInited(SHPluginLoader loader, boolean success) {
                inited[0] = success;
            }

            public void onStateChanged(int newState) {
                states.add(newState);
            }
        });
        waitFor(() -> inited[0] != null);
        assertTrue(inited[0]);
        assertTrue(states.contains(6));
        assertTrue(manager().getAllInstalledPlugins().contains("com.sohu.test.remote"));
    }
}
