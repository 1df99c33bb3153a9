/*
 * Covers the plugin manager and loader. It lists built-in plugins, installs a newer APK from the
 * server folder and falls back to the built-in version on uninstall. It checks the base context a
 * plugin gets, class loaders shared by a set of plugins, and a corrupt APK that fails init and
 * leaves a crash report. It also checks a state listener that removes itself while being notified.
 * manager, initPlugin and waitFor come from PluginTestSupport.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.android.plugin.internal.SHPluginLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginCoreTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    public static InputStream serverApk(String name) throws Exception {
        // Opens an APK by name from the server folder under the plugins.dir system property.
        return new FileInputStream(new File(System.getProperty("plugins.dir"), "server/" + name));
    }

    @Test
    public void listsInstallsAndPrefersTheNewerVersion() throws Exception {
        assertTrue(manager().getAllBuildInPlugins().contains(PLUGIN));
        SHPluginLoader loader = manager().loadPlugin(PLUGIN);
        // The built-in copy is version 1 and does not count as installed.
        assertEquals(1, loader.getCurrentVersion());
        assertFalse(loader.isInstalled());
        // After the server APK is installed, version 2 is both the installed and the current
        // version, so the newer copy wins.
        manager().installPlugin(PLUGIN, serverApk("com.sohu.test.plugin.apk"));
        assertTrue(manager().getAllInstalledPlugins().contains(PLUGIN));
        assertEquals(2, loader.getInstalledVersion());
        assertEquals(2, loader.getCurrentVersion());
        assertEquals(2, initPlugin(PLUGIN).getPluginPackageInfo().versionCode);
        // Installing the same APK a second time keeps a single entry in the installed list.
        manager().installPlugin(PLUGIN, serverApk("com.sohu.test.plugin.apk"));
        assertEquals(1, Collections.frequency(manager().getAllInstalledPlugins(), PLUGIN));
        // Uninstalling falls back to the built-in version 1, and the plugin stays in getAllPlugins
        // through its built-in copy.
        loader.uninstall();
        assertEquals(1, loader.getCurrentVersion());
        assertTrue(manager().getAllPlugins().contains(PLUGIN));
        // A plugin that exists only as an install leaves both lists once it is uninstalled.
        manager().installPlugin("com.sohu.test.remote", serverApk("com.sohu.test.remote.apk"));
        manager().loadPlugin("com.sohu.test.remote").uninstall();
        assertFalse(manager().getAllInstalledPlugins().contains("com.sohu.test.remote"));
        assertFalse(manager().getAllPlugins().contains("com.sohu.test.remote"));
    }

    @Test
    public void initialisedPluginHasItsOwnClassesResourcesAndDirs() throws Exception {
        SHPluginLoader loader = initPlugin(PLUGIN);
        // newComponent builds an instance from the plugin's own classes, so the class name matches
        // the plugin's.
        assertEquals("com.sohu.test.plugin.MainActivity", loader.newComponent("com.sohu.test.plugin.MainActivity").getClass().getName());
        Context context = loader.getPluginBaseContext();
        assertEquals("Test plugin", context.getString(context.getResources().getIdentifier("plugin_title", "string", PLUGIN)));
        byte[] buf = new byte[64];
        // The asset is read from the plugin, and one read into a 64-byte buffer is enough for this
        // short text.
        int n = context.getAssets().open("hello.txt").read(buf);
        assertEquals("hello from the plugin", new String(buf, 0, n));
        String dataDir = loader.getPluginInfo().dataDir;
        // Files and databases resolve under the plugin's dataDir rather than the host's.
        assertTrue(context.getFilesDir().getPath().startsWith(dataDir));
        assertTrue(context.getDatabasePath("x.db").getPath().startsWith(dataDir));
        // featureFlags 3: the plugin's package name and ApplicationInfo
        assertEquals(PLUGIN, context.getPackageName());
        assertEquals(PLUGIN, context.getApplicationInfo().packageName);
        // The application context is the Application object held by the plugin's loader.
        assertSame(loader.getApplication(), context.getApplicationContext());
        // another known plugin's context, before that plugin's init
        Context other = context.createPackageContext("com.sohu.news.log", 0);
        // The package context is a PluginContext whose loader has not been inited, yet its files
        // dir already sits under that plugin's dataDir.
        SHPluginLoader log = ((com.sohu.android.plugin.content.PluginContext) other).getPluginLoader();
        assertEquals("com.sohu.news.log", log.getPluginInfo().pluginName);
        assertFalse(log.isInited());
        assertTrue(other.getFilesDir().getPath().startsWith(log.getPluginInfo().dataDir));
    }

    @Test
    public void classLoaderOfSeveralPluginsIsSharedPerSet() throws Exception {
        initPlugin(PLUGIN);
        initPlugin("com.sohu.news.log");
        ClassLoader loader = manager().getClassLoaderOfPlugins(PLUGIN, "com.sohu.news.log");
        // Order and repeats do not matter: the same set of names returns the same loader instance.
        assertSame(loader, manager().getClassLoaderOfPlugins("com.sohu.news.log", PLUGIN, PLUGIN));
        assertNotNull(loader.loadClass("com.sohu.news.log.LogManager"));
        // a plugin with no class loader yet is skipped
        assertThrows(ClassNotFoundException.class, () -> manager().getClassLoaderOfPlugins(PLUGIN, "com.sohu.absent").loadClass("com.sohu.Absent"));
    }

    @Test
    public void corruptApkEndsInFailureAndACrashReport() throws Exception {
        // Init comes first so that the failed plugin init writes a report into the crash folder.
        CrashReporter.init(app, "1", false);
        manager().installPlugin("com.sohu.broken", new ByteArrayInputStream("not an apk".getBytes()));
        final Boolean[] result = new Boolean[1];
        // The result comes back through the callback, and the one-slot array stays null until it
        // runs, which is what waitFor polls.
        manager().loadPlugin("com.sohu.broken").initInBackground((loader, success) -> result[0] = success);
        waitFor(() -> result[0] != null);
        assertFalse(result[0]);
        assertTrue(new File(app.getFilesDir(), "crash").list().length > 0);
    }

    @Test
    public void stateListenerMayRemoveItselfWhileTold() {
        final SHPluginLoader loader = manager().loadPlugin(PLUGIN);
        final List<Integer> heard = new ArrayList<Integer>();
        // The listener removes itself inside onStateChanged, so it hears the first notify (3) but
        // not the second (6). Removal must be allowed during the notify.
        loader.addPluginInitFromServerCallback(new SHPluginLoader.PluginInitStateListener() {
            public void onStateChanged(int state) {
                heard.add(state);
                loader.removePluginInitFromServerCallback(this);
            }
        });
        loader.notifyUpdateStateChanged(3);
        loader.notifyUpdateStateChanged(6);
        assertEquals(1, heard.size());
    }
}
