/*
 * A process-wide singleton that hands out one SHPluginLoader per plugin name and caches class
 * loaders for combinations of plugins. On construction it scans the host manifest once, sorting
 * proxy activities by task affinity and proxy services and receivers by process suffix. It then
 * asks the core service to start and works out the CPU architecture. Plugin names come from a
 * built-in asset folder and from internal and external steamer directories, each list cached on
 * first use. Plugins that are neither built in nor installed are initialised only after an upgrade
 * check reports a suitable state.
 */
package com.sohu.android.plugin.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ProxyTransparentActivity;
import com.sohu.android.plugin.classloader.PluginClassLoader;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.JniUtils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SHPluginMananger {
    /**
     * Volatile so the double-checked creation in sharedInstance publishes a fully built object;
     * PluginActivityStack reads this field directly.
     */
    public static volatile SHPluginMananger mananger = null;


    private Context context;
    private Resources resources;
    private String cpuArch;
    /**
     * When startService returned no component, loadPlugin triggers an upgrade check for each newly
     * created loader.
     */
    private boolean serviceStarted;
    /**
     * Lazily filled caches that are not rescanned; installPlugin only adds to them.
     */
    private Set allPlugins;
    private List buildInPlugins;

    private List installedPlugins;
    /**
     * Keyed by plugin name; loadPlugin locks on this map so each name gets a single loader.
     */
    private Map loaders = Collections.synchronizedMap(new HashMap());
    /**
     * Keyed by a set of plugin names, so the order in which names are given does not matter.
     */
    private Map classLoaders = Collections.synchronizedMap(new HashMap());
    /**
     * Task affinity mapped to the host proxy activity class; transparent-themed proxies go to the
     * next map instead.
     */
    private Map taskAffinityActivities =  new HashMap();
    private Map transparentActivities =  new HashMap();
    /**
     * Process-name suffix mapped to proxy class; the null key stands for components with no
     * suffix.
     */
    private Map services = new HashMap();
    private Map receivers = new HashMap();

    /**
     * 初始化代理组件信息，启动核心服务，并确定CPU架构
     */
    public SHPluginMananger(Context hostContext) {
        context = hostContext;
        resources = hostContext.getResources();
        ProcessUtils.init(context);
        initProxyClassInfo();
        // setPackage keeps the intent inside the host app; serviceStarted records whether
        // startService found a component.
        Intent i = new Intent("com.sohu.plugin.action.CORE_SERVICE");
        i.putExtra("subAction", 1);
        i.setPackage(hostContext.getPackageName());
        serviceStarted = hostContext.startService(i) != null;
        initCpuArch();
    }

    /**
     * Expands a leading dot with the host package, so ".Proxy" in package p becomes "p.Proxy", and
     * loads it with the host class loader. A missing class is logged and yields null.
     */
    private Class loadComponentClass(ComponentInfo info) {
        Class clazz = null;
        String name = info.name;
        if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        }
        try {
            clazz = context.getClassLoader().loadClass(name);

        } catch (ClassNotFoundException e) {
            Log.w("STeamer", "ComponentInfo class not found in host: " + info);
        }
        return clazz;
    }

    /**
     * From Lollipop on, the native helper library reports the ABI if the .so exists and JniUtils
     * has counted no exceptions. Otherwise a native-library directory name starting with "arm64"
     * gives "arm64", and anything else uses Build.CPU_ABI. The final split keeps only the text
     * before the first dash, so "armeabi-v7a" becomes "armeabi".
     */
    private void initCpuArch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            if(new File(nativeLibraryDir, "libsteamer.so").exists() && JniUtils.exceptionCount == 0){
                cpuArch = JniUtils.getApkRunningArc();
            }else{
                Log.e("steamer","系统版本为："+android.os.Build.VERSION.SDK_INT+",没有找到libsteamer.so");
                cpuArch = new File(nativeLibraryDir).getName();
                if(cpuArch.startsWith("arm64")){
                    cpuArch = "arm64";
                }else{
                    cpuArch = Build.CPU_ABI;
                }

            }
        } else {
            cpuArch = Build.CPU_ABI;
        }
        cpuArch = cpuArch.split("-")[0];
    }

    /**
     * Falls back to the application's process name. The suffix is returned only when splitting on
     * ':' gives exactly two parts: ":remote" gives "remote", while an unsuffixed or empty name
     * gives null.
     */
    private String getProcessSuffix(ComponentInfo info) {
        String process = info.processName;
        if (TextUtils.isEmpty(process)) {
            process = info.applicationInfo.processName;
            if (TextUtils.isEmpty(process)) {
                return null;
            }
        }
        String[] parts = process.split(":");
        if (parts.length != 2) {
            return null;
        }
        return parts[1];
    }

    /**
     * SHPluginMananger是单例
     */
    public static SHPluginMananger sharedInstance(Context context) {
        // Only the first caller's context is used, converted to the application context.
        if (mananger == null) {
            synchronized (SHPluginMananger.class) {
                if (mananger == null) {
                    mananger = new SHPluginMananger(context.getApplicationContext());
                }
            }
        }
        return mananger;

    }


    /**
     * 获取所有内置插件
     */
    public List getAllBuildInPlugins() {
        // On failure null is returned and nothing is cached, so a later call tries the asset
        // listing again. Arrays.asList yields a fixed-size list.
        if (buildInPlugins == null) {
            try {
                buildInPlugins = Arrays.asList(context.getAssets().list("SHPlugins"));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return buildInPlugins;
    }

    /**
     * 获取所有已安装的插件
     */
    public List getAllInstalledPlugins() {
        // Union of entry names from the internal and external steamer directories, deduplicated
        // through a set; a directory that cannot be listed adds nothing. The result is a mutable
        // ArrayList that installPlugin appends to.
        if (installedPlugins == null) {
            Set plugins = new HashSet();
            String[] internal = getSTeamerDir().list();
            if (internal != null)
                plugins.addAll(Arrays.asList(internal));
            String[] external = getExternalSTeamerDir().list();
            if (external != null)
                plugins.addAll(Arrays.asList(external));
            installedPlugins = new ArrayList(plugins);
        }
        return installedPlugins;
    }

    /**
     * 获取内置插件加上已安装的插件
     */
    public Collection getAllPlugins() {
        // CopyOnWriteArraySet keeps names unique and lets callers iterate while installPlugin
        // adds. When the built-in listing returns null, only installed plugins are included.
        if (allPlugins == null) {
            allPlugins = new CopyOnWriteArraySet();
            List buildIn = getAllBuildInPlugins();
            if (buildIn != null)
                allPlugins.addAll(buildIn);
            allPlugins.addAll(getAllInstalledPlugins());
        }
        return allPlugins;
    }

    /**
     * 获取宿主的Context
     */
    public Context getAppContext() {
        return context;
    }

    /**
     * 获取指定的插件们的ClassLoader
     */
    public ClassLoader getClassLoaderOfPlugins(String... plugins) {
        // No names gives this class's own loader, and one name gives that plugin's loader. Two or
        // more share a cached PluginClassLoader keyed by the name set, so ("a","b") and ("b","a")
        // reuse one loader. ("a","a") still takes this path with key {a}.
        if (plugins == null || plugins.length == 0) {
            return getClass().getClassLoader();
        } else if (plugins.length == 1) {
            return loadPlugin(plugins[0]).getClassLoader();
        } else {
            Set key = new HashSet(Arrays.asList(plugins));
            ClassLoader loader = (ClassLoader) classLoaders.get(key);
            if (loader == null) {
                // Rechecked under the synchronized map's own lock so concurrent callers end up
                // with the same loader for a key.
                synchronized (classLoaders) {
                    loader = (ClassLoader) classLoaders.get(key);
                    if (loader == null) {
                        loader = new PluginClassLoader(this, getClass().getClassLoader(), plugins);
                        classLoaders.put(key, loader);
                    }

                }
            }
            return loader;
        }
    }

    public String getCpuArch() {
        return cpuArch;
    }

    /**
     * 获取外部的STeamer目录
     */
    public File getExternalSTeamerDir() {
        // Prefers the app-specific external files directory. When that is null or throws, the
        // same-shaped path under external storage is built by hand and passed to FileUtils.mkdirs.
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                dir = context.getExternalFilesDir("steamer");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dir == null) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            dir = new File(path + "/Android/data/" + context.getPackageName() + File.separator + "files" + File.separator + "steamer");
            FileUtils.mkdirs(dir);
        }
        return dir;
    }

    /**
     * 获取所有目前已加载的插件们
     */
    public Collection getLoadedPlugins() {
        // A keySet view of the synchronized map, so it reflects loaders added later; iterating it
        // requires holding the map's lock.
        return loaders.keySet();
    }

    /**
     * 获取key对应的处理了taskAffinity的ProxyActivity
     */
    public Class getProxyActivityOfTaskAffinity(ActivityInfo info) {
        // An affinity with no registered proxy falls back to ProxyActivity.
        Class clazz = (Class) taskAffinityActivities.get(getTaskAffinity(info));
        if (clazz == null) {
            clazz = ProxyActivity.class;
        }
        return clazz;
    }

    /**
     * 获取key对应的receiver
     */
    public Class getProxyBroadcastReceiver(ActivityInfo info) {
        // A receiver in a process named "x:remote" gets the class registered under "remote"; the
        // default process uses the null key. ProxyBroadcastReceiver is the fallback.
        String process = getProcessSuffix(info);
        Class clazz = (Class) receivers.get(process);
        if (clazz == null) {
            clazz = ProxyBroadcastReceiver.class;
        }
        return clazz;
    }

    /**
     * 获取key对应的service
     */
    public Class getProxyService(ServiceInfo info) {
        // Looks up the service proxy the same way as receivers, falling back to ProxyService.
        String process = getProcessSuffix(info);
        Class clazz = (Class) services.get(process);
        if (clazz == null) {
            clazz = ProxyService.class;
        }
        return clazz;
    }

    public Class getProxyTransparentActivityOfTaskAffinity(ActivityInfo info) {
        // Same lookup as for opaque activities, but against the transparent-theme map, with
        // ProxyTransparentActivity as the fallback.
        Class clazz = (Class) transparentActivities.get(getTaskAffinity(info));
        if (clazz == null) {
            clazz = ProxyTransparentActivity.class;
        }
        return clazz;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * 获取steamer目录
     */
    public File getSTeamerDir() {
        return context.getDir("steamer", Context.MODE_PRIVATE);
    }

    /**
     * 获取任务模块的亲和度
     */
    public String getTaskAffinity(ActivityInfo info) {
        // When the activity has no affinity, the application's is used and written back into
        // info.taskAffinity, so later calls take the direct branch. Returns null when there is no
        // applicationInfo.
        String affinity;
        if (TextUtils.isEmpty(info.taskAffinity)) {
            if (info.applicationInfo == null) {
                affinity = null;
            } else {
                affinity = info.applicationInfo.taskAffinity;
                info.taskAffinity = affinity;
            }
        } else {
            affinity = info.taskAffinity;
        }
        return affinity;
    }

    /**
     * 以默认参数初始化或升级插件
     */
    public void initOrUpgradePluginFromServer(String plugin, InitFromServerListener listener) {
        initOrUpgradePluginFromServer(plugin, listener, false, false);
    }

    /**
     * Built-in or installed plugins initialise at once. Otherwise the state callback is attached
     * before checkUpgrades runs, so states raised by that check reach it.
     */
    public void initOrUpgradePluginFromServer(String plugin, final InitFromServerListener listener, boolean forceUpdate, boolean forceCustom) {
        //根据插件名获取插件加载器对象
        final SHPluginLoader loader = loadPlugin(plugin);
        if (loader.isBuildIn() || loader.isInstalled()) {
            //如果插件是内置插件或者是已经安装过的，初始化并回调
            loader.initInBackground(listener);
        } else {
            //如果插件是第一次初始化，则监听插件初始化中的状态
            loader.addPluginInitFromServerCallback(new SHPluginLoader.PluginInitStateListener() {
                @Override
                public void onStateChanged(int newState) {
                    switch (newState) {
                        // State 6 has no break, so after starting the init it falls into the
                        // shared branch that removes the callback.
                        case 6:
                            loader.initInBackground(listener);
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                            //到达这些状态后，移除监听
                            loader.removePluginInitFromServerCallback(this);
                            // The others start no init: the listener hears of a failed one.
                            if (newState != 6) loader.deliverInitResult(listener, false);
                            break;
                        default:
                            break;
                    }
                    // Every state, whether handled above or not, is passed on to the caller's
                    // listener.
                    listener.onStateChanged(newState);
                }
            });
            UpgradeManager.getInstance(context).checkUpgrades(plugin, forceUpdate, forceCustom);
        }
    }

    /**
     * 在后台初始化插件，初始化成功后回调
     * @param plugin 插件名称
     * @param caller 结果监听
     */
    public void initPluginInBackground(String plugin, final InitPluginFeatureResult caller) {
        // Only a successful init reaches the caller; state changes and failures are dropped.
        initOrUpgradePluginFromServer(plugin, new InitFromServerListener() {
            @Override
            public void onStateChanged(int newState) {
            }

            @Override
            public void onPluginInited(SHPluginLoader loader, boolean success) {
                if (success) {
                    caller.onPluginLoaded(loader);
                }
            }
        });
    }

    public void initProxyClassInfo() {
        // Runs the manifest scan only while the affinity map is empty, so later calls after
        // activities were registered do nothing.
        if (this.taskAffinityActivities.isEmpty())
            try {
                PackageInfo packageInfo;
                String hostTaskAffinity;
                synchronized (context) {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
                    hostTaskAffinity = packageInfo.applicationInfo == null ? null : packageInfo.applicationInfo.taskAffinity;
                }
                if (packageInfo.activities != null) {
                    for (ActivityInfo info : packageInfo.activities) {
                        Class clazz = loadComponentClass(info);
                        // Only host components whose class loads and extends the matching proxy
                        // base are registered; a later one with the same key replaces an earlier
                        // one.
                        if (clazz != null && BaseProxyActivity.class.isAssignableFrom(clazz)) {
                            String affinity = info.taskAffinity;
                            if (TextUtils.isEmpty(affinity)) {
                                // An activity without its own affinity is filed under the host
                                // application's affinity.
                                affinity = hostTaskAffinity;
                            }
                            //如果Activity是透明的，就保存在transparentActivities中
                            if ((info.theme == android.R.style.Theme_Translucent) || (info.theme == android.R.style.Theme_Translucent_NoTitleBar)
                                    || (info.theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)) {
                                transparentActivities.put(affinity, clazz);
                            } else {
                                taskAffinityActivities.put(affinity, clazz);
                            }
                        }
                    }
                }
                if (packageInfo.services != null) {
                    for (ServiceInfo info : packageInfo.services) {
                        Class clazz = loadComponentClass(info);
                        if ((clazz != null) && (ProxyService.class.isAssignableFrom(clazz))) {
                            // getProcessSuffix may return null, which becomes the key for the
                            // default process.
                            services.put(getProcessSuffix(info), clazz);
                        }
                    }
                }
                if (packageInfo.receivers != null) {
                    for (ActivityInfo info : packageInfo.receivers) {
                        Class clazz = loadComponentClass(info);
                        if ((clazz != null) && (ProxyBroadcastReceiver.class.isAssignableFrom(clazz))) {
                            receivers.put(getProcessSuffix(info), clazz);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
    }

    /**
     * 安装
     */
    public void installPlugin(String pluginName, InputStream pluginApkStream) {
        // Installs first, then adds the name, once, to both cached lists so it shows without a rescan.
        loadPlugin(pluginName).install(pluginApkStream);
        if (!getAllInstalledPlugins().contains(pluginName)) {
            getAllInstalledPlugins().add(pluginName);
        }
        getAllPlugins().add(pluginName);
    }

    /**
     * True as soon as loadPlugin has created a loader for the name, whether or not the plugin is
     * installed or initialised.
     */
    public boolean isPluginLoaded(String name) {
        return loaders.containsKey(name);
    }

    public SHPluginLoader loadPlugin(String plugin) {
        // Lock-free lookup first, then a recheck under the map's lock, so concurrent callers get
        // the same loader and the upgrade check below runs once per name.
        SHPluginLoader loader = (SHPluginLoader) loaders.get(plugin);
        if (loader == null) {
            synchronized (loaders) {
                loader = (SHPluginLoader) loaders.get(plugin);
                if (loader == null) {
                    loader = new SHPluginLoader(context, plugin);
                    loaders.put(plugin, loader);
                    if (!serviceStarted) {
                        UpgradeManager.getInstance(context).checkFor(plugin);
                    }
                }
            }
        }
        return loader;
    }


    public interface InitPluginFeatureResult {
        /**
         * 插件加载完成
         */
        void onPluginLoaded(SHPluginLoader loader);
    }

    /**
     * initOrUpgradePluginFromServer forwards each state change through this listener and hands it
     * to the loader for the init result.
     */
    public interface InitFromServerListener extends SHPluginLoader.InitListener {

        /**
         * 插件被初始化完成
         *
         * @param loader
         * @param updated
         */
        void onPluginInited(SHPluginLoader loader, boolean updated);

        /**
         * 插件状态变更
         *
         * @param newState
         */
        void onStateChanged(int newState);

    }


}
