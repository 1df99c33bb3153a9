/*
 * Base for the Robolectric tests. Before each test it nulls the plugin framework's static
 * singletons and gives the host a native library folder. waitFor blocks until a condition holds
 * and runs main-looper tasks while it waits. initPlugin uses waitFor to turn the manager's
 * callback into a return value.
 */
package com.sohu.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Fresh singletons for each test, and a wait that runs the main looper. */
public abstract class PluginTestSupport {
    protected Application app;

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a device always gives the host a native library dir; Robolectric leaves it null
        app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getPath();
        // Each listed static field is nulled by reflection so no object from an earlier test
        // carries over; a renamed class or field makes Class.forName or getDeclaredField throw,
        // which fails the test in setup.
        SHPluginMananger.mananger = null;
        for (String[] f : new String[][]{{"com.sohu.android.plugin.internal.SHPluginLoader", "activityStack"},
                {"com.sohu.android.plugin.internal.PluginServiceProxy", "instance"},
                {"com.sohu.android.plugin.internal.UpgradeManager", "instance"},
                {"com.sohu.android.plugin.download.DownloadManager", "instance"},
                {"com.sohu.android.plugin.download.DownloadDbHelper", "instance"},
                {"com.sohu.android.plugin.helper.PluginPrefs", "instance"},
                {"com.sohu.android.plugin.internal.NetworkStateMonitor", "instance"},
                {"com.sohu.android.plugin.log.collector.api.LogInstance", "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected SHPluginMananger manager() {
        return SHPluginMananger.sharedInstance(app);
    }

    /**
     * Checks the condition, then idles the main looper and sleeps 20 ms between checks, failing
     * after 20 s; once it holds, it idles once more, so waitFor(() -> true) just runs pending
     * main-looper work.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SHPluginLoader initPlugin(String name) throws Exception {
        final SHPluginLoader[] result = new SHPluginLoader[1];
        manager().initPluginInBackground(name, loader -> result[0] = loader);
        // A callback that never comes, or that gives a null loader, ends in the 20 s timeout.
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
