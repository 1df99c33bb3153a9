/*
 * Manages one plugin's APK from where it is stored to a running plugin. Versions of the installed
 * and built-in copies come from a preference cache or from parsing the APK, and init() picks one,
 * copies it into a private deploy dir, extracts native libraries and builds the loader state that
 * the component methods read. Until init succeeds, the class loader, assets and component filters
 * are null, so resolveComponent and the proxy-intent methods return null. install, uninstall and
 * init hold the loader's lock; inited is volatile so readers outside that lock see it.
 */
package com.sohu.android.plugin.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.content.PluginContextWrapper;
import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.helper.ManifestComponentParser;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.android.plugin.helper.PluginReflection;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * Loads one plugin. A built-in plugin is the host asset SHPlugins/<name>; an installed one is the
 * file <name> in the steamer dir (internal or external). The newer of the two is the one in use.
 * init() deploys it under the plugin's data dir and builds its class loader, assets, component
 * filters, base context and Application.
 */
public class SHPluginLoader {
    /**
     * Application meta-data of the plugin's manifest that holds its featureFlags.
     */
    public static final String FEATURE_FLAGS_KEY = "STeamerFeatureFlags";
    /**
     * Parsed archives include activities, services, receivers and application meta-data, which the
     * component lookups and the featureFlags read depend on.
     */
    private static final int PACKAGE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA;

    public PluginInfo pluginInfo = new PluginInfo();
    public int featureFlags;
    private final Context hostContext;
    private final SHPluginMananger manager;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so a listener may add or remove listeners while notifyUpdateStateChanged
     * iterates; the loop walks a snapshot.
     */
    private final List stateListeners = new CopyOnWriteArrayList();
    /**
     * Volatile because isInited and newComponent read it without the loader's lock, while init
     * sets it under that lock.
     */
    private volatile boolean inited;
    /**
     * The getCurrentVersion value the last init loaded; init reloads when the current version
     * differs from it.
     */
    private int loadedVersion;
    private PackageInfo packageInfo;
    private ClassLoader classLoader;
    private AssetManager asset;
    /**
     * Indexed by component kind: 0 activities, 1 services, 2 receivers, each map taking an
     * IntentFilter to a class name.
     */
    private Map[] componentFilters;
    private PluginContextWrapper baseContext;
    private PluginApplication application;

    public SHPluginLoader(Context context, String pluginName) {
        hostContext = context.getApplicationContext();
        manager = SHPluginMananger.sharedInstance(hostContext);
        prefs = hostContext.getSharedPreferences("SHPluginPref", Context.MODE_PRIVATE);
        pluginInfo.pluginName = pluginName;
        File dataDir = new File(hostContext.getDir("steamer_data", Context.MODE_PRIVATE), pluginName);
        pluginInfo.dataDir = dataDir.getAbsolutePath();
        pluginInfo.libraryDir = new File(dataDir, "lib").getAbsolutePath();
        pluginInfo.deployDir = new File(dataDir, "deploy").getAbsolutePath();
        // A known plugin has a context before its init; init() makes a fresh one for the APK it loads.
        baseContext = new PluginContextWrapper(this, hostContext);
        // Reading the built-in version copies the asset out once; an unreadable APK counts as
        // version 0.
        if (isBuildIn()) {
            PackageInfo info = readPackageInfo(getBuildInFile());
            pluginInfo.buildInVersion = info == null ? 0 : info.versionCode;
        }
    }

    private static PluginActivityStack activityStack;

    /**
     * The one stack of plugin activities, made once the manager exists.
     */
    public static synchronized PluginActivityStack activityStack() {
        // Lazy and synchronized, so concurrent first callers share a single stack.
        if (activityStack == null) {
            activityStack = new PluginActivityStack();
        }
        return activityStack;
    }

    public interface InitListener {
        void onPluginInited(SHPluginLoader loader, boolean success);
    }

    public interface PluginInitStateListener {
        void onStateChanged(int newState);
    }

    private PackageInfo readPackageInfo(File apk) {
        // getPackageArchiveInfo returns null for a file that isn't a parsable APK; callers treat
        // null as version 0 or as failure.
        return apk == null ? null : hostContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PACKAGE_FLAGS);
    }

    /**
     * The built-in APK, copied out of the host's assets once.
     */
    private File getBuildInFile() {
        File file = new File(hostContext.getDir("steamer_buildin", Context.MODE_PRIVATE), pluginInfo.pluginName);
        // An existing copy is reused as is, so an asset changed later isn't copied again.
        if (!file.isFile()) {
            InputStream in = null;
            try {
                in = hostContext.getAssets().open("SHPlugins/" + pluginInfo.pluginName);
                FileUtils.copyToFile(in, file);
            } catch (IOException e) {
                e.printStackTrace();
                // A missing asset or failed copy yields null, which the constructor reads as
                // version 0 and init as no built-in APK.
                return null;
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        return file;
    }

    private File getInstalledFile() {
        File file = new File(manager.getSTeamerDir(), pluginInfo.pluginName);
        if (!file.isFile()) {
            file = new File(manager.getExternalSTeamerDir(), pluginInfo.pluginName);
        }
        return file.isFile() ? file : null;
    }

    public boolean isBuildIn() {
        List buildIn = manager.getAllBuildInPlugins();
        return buildIn != null && buildIn.contains(pluginInfo.pluginName);
    }

    public boolean isInstalled() {
        return getInstalledFile() != null;
    }

    public boolean isInited() {
        return inited;
    }

    public int getInstalledVersion() {
        File installed = getInstalledFile();
        if (installed == null) {
            return 0;
        }
        // A nonzero cached version skips parsing; install clears the key, so the next call parses
        // the new file, without caching the result.
        int version = prefs.getInt("installedVersion_" + pluginInfo.pluginName, 0);
        if (version == 0) {
            PackageInfo info = readPackageInfo(installed);
            version = info == null ? 0 : info.versionCode;
        }
        return version;
    }

    public void setInstalledVersion(int version) {
        prefs.edit().putInt("installedVersion_" + pluginInfo.pluginName, version).commit();
    }

    public int getCurrentVersion() {
        // Example: built-in 5 and installed 7 give 7; with no installed file, getInstalledVersion
        // is 0 and the built-in version wins.
        return Math.max(pluginInfo.buildInVersion, getInstalledVersion());
    }

    public synchronized void install(InputStream apk) {
        // Always writes into the internal dir, which getInstalledFile checks first, so a new
        // install shadows any external copy.
        File target = new File(manager.getSTeamerDir(), pluginInfo.pluginName);
        File temp = new File(target.getPath() + ".tmp");
        try {
            // Copying to a .tmp file and then renaming means the installed path never holds a
            // half-written APK.
            FileUtils.copyToFile(apk, temp);
            if (!temp.renameTo(target)) {
                throw new IOException("can't install " + target);
            }
        } catch (IOException e) {
            // A failed copy or rename removes the temp file and surfaces as a RuntimeException
            // wrapping the IOException.
            temp.delete();
            throw new RuntimeException(e);
        }
        prefs.edit().remove("installedVersion_" + pluginInfo.pluginName).commit();
    }

    /**
     * Removes the installed APK, so the built-in one is used again.
     */
    public synchronized void uninstall() {
        File installed;
        // Repeats the lookup so both the internal and the external copies get deleted, internal
        // first.
        while ((installed = getInstalledFile()) != null) {
            installed.delete();
        }
        prefs.edit().remove("installedVersion_" + pluginInfo.pluginName).commit();
        manager.getAllInstalledPlugins().remove(pluginInfo.pluginName);
        // A built-in plugin stays listed among all plugins, since its asset copy can still be
        // loaded.
        if (!isBuildIn()) {
            manager.getAllPlugins().remove(pluginInfo.pluginName);
        }
    }

    public synchronized void init() throws Exception {
        int version = getCurrentVersion();
        // Skips work only while the loaded version is still current; an install that raises the
        // version makes the next init reload.
        if (inited && loadedVersion == version) {
            return;
        }
        // Ties go to the installed file. Example: built-in 3 and installed 3 load the installed
        // APK; installed 2 falls back to the built-in one.
        File source = getInstalledVersion() >= pluginInfo.buildInVersion ? getInstalledFile() : null;
        if (source == null && isBuildIn()) {
            source = getBuildInFile();
        }
        if (source == null) {
            throw new FileNotFoundException("plugin not found: " + pluginInfo.pluginName);
        }
        File deployDir = new File(pluginInfo.deployDir);
        // The class loader reads this deploy copy rather than the stored APK.
        FileUtils.deleteRecyle(deployDir);
        File apk = new File(deployDir, pluginInfo.pluginName + ".apk");
        if (!FileUtils.copyFile(source, apk)) {
            throw new IOException("can't deploy " + source);
        }
        pluginInfo.pluginFile = apk.getAbsolutePath();
        PackageInfo info = readPackageInfo(apk);
        if (info == null) {
            throw new IOException("not a plugin apk: " + source);
        }
        extractLibraries(apk);
        File dexDir = new File(deployDir, "dex");
        dexDir.mkdirs();
        // The framework's own class loader is the parent, so plugin classes resolve the
        // framework's classes through it; native libraries come from libraryDir.
        ClassLoader loader = new DexClassLoader(pluginInfo.pluginFile, dexDir.getAbsolutePath(), pluginInfo.libraryDir, getClass().getClassLoader());
        AssetManager assets = AssetManager.class.newInstance();
        // AssetManager's constructor and addAssetPath are hidden from the SDK, so both are reached
        // by reflection on a fresh instance.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, pluginInfo.pluginFile);
        ManifestComponentParser parser = new ManifestComponentParser(assets);
        parser.parse();
        // Loader state is assigned only after the APK, libraries and manifest were all processed,
        // so an exception above keeps the earlier class loader, assets and filters.
        packageInfo = info;
        classLoader = loader;
        asset = assets;
        componentFilters = parser.getComponentFilters();
        featureFlags = info.applicationInfo != null && info.applicationInfo.metaData != null
                ? info.applicationInfo.metaData.getInt(FEATURE_FLAGS_KEY) : 0;
        baseContext = new PluginContextWrapper(this, hostContext);
        String appClass = info.applicationInfo == null ? null : info.applicationInfo.className;
        // A plugin without an Application class gets a plain PluginApplication; a declared class
        // must extend it, or the cast throws.
        PluginApplication app = (PluginApplication) (TextUtils.isEmpty(appClass) ? new PluginApplication() : loader.loadClass(appClass).newInstance());
        // Done before attachBaseContext and onCreate, so the application goes to PluginReflection
        // before any of its own code runs.
        PluginReflection.setLoadedApk(hostContext, app);
        app.attachBaseContext(baseContext);
        application = app;
        loadedVersion = version;
        // inited and loadedVersion are set before onCreate, so an init or newComponent call made
        // from onCreate returns without reloading; an exception from onCreate still leaves the
        // plugin marked inited.
        inited = true;
        app.onCreate();
    }

    /**
     * Takes the APK's native libraries of the running CPU arch into libraryDir.
     */
    private void extractLibraries(File apk) throws IOException {
        File libDir = new File(pluginInfo.libraryDir);
        FileUtils.deleteRecyle(libDir);
        libDir.mkdirs();
        // Matching entries are flattened by file name: lib/<arch>/libfoo.so lands as
        // libraryDir/libfoo.so.
        String arch = "lib/" + manager.getCpuArch();
        ZipFile zip = new ZipFile(apk);
        try {
            for (java.util.Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String name = entry.getName();
                if (name.startsWith(arch) && name.endsWith(".so")) {
                    InputStream in = zip.getInputStream(entry);
                    try {
                        FileUtils.copyToFile(in, new File(libDir, name.substring(name.lastIndexOf('/') + 1)));
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    public void initInBackground(InitListener listener) {
        // All inits posted here run one after another on the single shared background thread, in
        // posting order.
        PluginHandlerThread.defaultHandler().post(new InitRunnable(this, listener));
    }

    /**
     * Hands the init result to the listener on the main thread.
     */
    void deliverInitResult(final InitListener listener, final boolean success) {
        // A null listener drops the result; otherwise posting makes the callback run on the main
        // thread, whichever thread delivers it.
        if (listener == null) {
            return;
        }
        PluginHandlerThread.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onPluginInited(SHPluginLoader.this, success);
            }
        });
    }

    public void addPluginInitFromServerCallback(PluginInitStateListener listener) {
        stateListeners.add(listener);
    }

    public void removePluginInitFromServerCallback(PluginInitStateListener listener) {
        stateListeners.remove(listener);
    }

    public void notifyUpdateStateChanged(int state) {
        for (Iterator iter = stateListeners.iterator(); iter.hasNext(); ) {
            ((PluginInitStateListener) iter.next()).onStateChanged(state);
        }
    }

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    /**
     * The package info of the APK in use; before init, that of the installed APK or the built-in one.
     */
    public PackageInfo getPluginPackageInfo() {
        if (packageInfo != null) {
            return packageInfo;
        }
        File installed = getInstalledFile();
        // Before init the archive is parsed on every call, and any installed file is used
        // regardless of version, unlike init's choice.
        return readPackageInfo(installed != null ? installed : isBuildIn() ? getBuildInFile() : null);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * A new instance of the plugin's class; the plugin is initialised first when it isn't yet.
     */
    public Object newComponent(String className) throws Exception {
        // Unlocked read of the volatile flag; init() itself is synchronized and returns early when
        // another thread already loaded the current version.
        if (!inited) {
            init();
        }
        return classLoader.loadClass(className).newInstance();
    }

    public Context getPluginBaseContext() {
        return baseContext;
    }

    public PluginApplication getApplication() {
        return application;
    }

    public Context getHostApplicationContext() {
        return hostContext;
    }

    public AssetManager getAsset() {
        return asset;
    }

    public PackageManager getPluginPackageManager() {
        return hostContext.getPackageManager();
    }

    /**
     * Points the intent at this plugin's component: an explicit one by its class name, an implicit
     * one through the plugin's manifest filters of that kind (0 activities, 1 services, 2 receivers).
     */
    public String resolveComponent(Intent intent, int kind) {
        // Before init there are no filters, so nothing resolves and the intent is left unchanged.
        if (componentFilters == null) {
            return null;
        }
        String className = null;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            // The first filter that matches wins, in the map's iteration order; IntentFilter.match
            // is negative on any mismatch.
            for (Object o : componentFilters[kind].entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (((IntentFilter) entry.getKey()).match(intent.getAction(), intent.resolveType(hostContext), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "STeamer") >= 0) {
                    className = (String) entry.getValue();
                    break;
                }
            }
        }
        if (className != null) {
            // Mutates the caller's intent: the component's package becomes the plugin name, not
            // the host's package.
            intent.setComponent(new ComponentName(pluginInfo.pluginName, className));
        }
        return className;
    }

    /**
     * The info of the plugin's component that the intent names or, for an implicit intent, that
     * one of the plugin's filters of that kind matches; null for any other component.
     */
    private <T extends ComponentInfo> T findComponentInfo(Intent intent, T[] infos, int kind) {
        // An explicit intent naming a class this plugin doesn't declare is rejected here, so
        // resolveComponent never rewrites it.
        if (intent.getComponent() != null && findInfo(infos, intent.getComponent().getClassName()) == null) {
            return null;
        }
        return findInfo(infos, resolveComponent(intent, kind));
    }

    private static <T extends ComponentInfo> T findInfo(T[] infos, String className) {
        if (className != null && infos != null) {
            for (T info : infos) {
                if (info.name.equals(className)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Null unless the intent names an activity of this plugin.
     */
    public Intent getProxyActivityIntent(Intent intent) {
        ActivityInfo info = packageInfo == null ? null : findComponentInfo(intent, packageInfo.activities, 0);
        if (info == null) {
            return null;
        }
        int theme = info.getThemeResource();
        // Only these three platform theme ids pick the transparent proxy; a plugin theme derived
        // from them has its own id and gets the normal proxy.
        boolean translucent = theme == android.R.style.Theme_Translucent || theme == android.R.style.Theme_Translucent_NoTitleBar
                || theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        Class proxy = translucent ? manager.getProxyTransparentActivityOfTaskAffinity(info) : manager.getProxyActivityOfTaskAffinity(info);
        return PluginHostHelper.createProxyIntent(hostContext, proxy.getName(), pluginInfo.pluginName, intent);
    }

    /**
     * Null unless the intent names a service of this plugin, or matches one of its service filters.
     */
    public Intent getProxyServiceIntent(Intent intent) {
        ServiceInfo info = getPluginServiceInfo(intent);
        if (info == null) {
            return null;
        }
        return PluginHostHelper.createProxyIntent(hostContext, manager.getProxyService(info).getName(), pluginInfo.pluginName, intent);
    }

    /**
     * Resolves the intent to one of this plugin's services and sets its component.
     */
    public ServiceInfo getPluginServiceInfo(Intent intent) {
        // Kind 1 selects the service filters; before init packageInfo is null, so nothing
        // resolves.
        return packageInfo == null ? null : findComponentInfo(intent, packageInfo.services, 1);
    }
}
