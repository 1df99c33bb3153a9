/*
 * Makes code loaded from a plugin see its own class loader, assets, resources, code paths and
 * private data directories instead of the host's, while other calls go to the wrapped host
 * Context. Activity and service intents are first offered to the plugin loader. A non-null proxy
 * intent means the target is a plugin component, so the proxy is started or bound instead;
 * otherwise the call falls through to the base context. Plugin receivers are registered through
 * ProxyBroadcastReceiver wrappers. Contexts derived for a configuration or display are wrapped
 * again with the same loader. The inflater, application info, resources and theme are built lazily
 * and cached in fields.
 */
package com.sohu.android.plugin.content;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;

import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.PluginServiceProxy;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class PluginContextWrapper extends ContextWrapper implements PluginContext {

	/**
	 * Source of every plugin-specific value used here: plugin info paths, class loader, assets,
	 * package manager, feature flags and proxy intents.
	 */
	private SHPluginLoader pluginLoader;
	/**
	 * Weakly held so the cached value can be collected; the getter rebuilds it when the reference
	 * is cleared.
	 */
	private WeakReference inflaterRef;
	private WeakReference appInfoRef;
	private Resources.Theme theme;
	private int themeResId;
	private Resources resources;

	public PluginContextWrapper(SHPluginLoader pluginLoader, Context base) {
		super(base);
		this.pluginLoader = pluginLoader;
	}	

	/**
	 * Returns the cached inflater if it is still reachable. Otherwise it clones the base context's
	 * inflater against the plugin's Application, so views inflated through it get that Application
	 * as their context.
	 */
	private LayoutInflater getLayoutInflater() {
		LayoutInflater inflater = null;
		if (inflaterRef != null) {
			inflater = (LayoutInflater) inflaterRef.get();
			if(inflater !=null) return inflater;			
		}
		inflater = ((LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE))
				.cloneInContext(pluginLoader.getApplication());
		inflaterRef = new WeakReference(inflater);
		return inflater;
	}
	
	/**
	 * Reuses the proxy the plugin receiver already reports, or builds a new one around it and this
	 * context. unregisterReceiver later looks the proxy up through getProxyReceiver(), so that
	 * call must return the instance registered here.
	 */
	private ProxyBroadcastReceiver getOrCreateProxyReceiver(PluginBroadcastReceiver pluginBroadcastReceiver) {
		ProxyBroadcastReceiver proxyReceiver;
		proxyReceiver = pluginBroadcastReceiver.getProxyReceiver();
		if (proxyReceiver == null) {
			proxyReceiver = new ProxyBroadcastReceiver(pluginBroadcastReceiver, this);
		}
		return proxyReceiver;
	}

	/**
	 * Maps Context mode bits onto file permissions. Read and write are always granted, owner-only
	 * unless the matching world flag is set; mode 0 gives setReadable(true, true). Nothing is
	 * changed below API 9, and the file is returned so callers can chain the call. The file is not
	 * created here.
	 */
	private File setPluginFilePermissions(File file, int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			file.setReadable(true, ((mode & MODE_WORLD_READABLE) == 0));
			file.setWritable(true, ((mode & MODE_WORLD_WRITEABLE) == 0));
		}
		return file;
	}
	
	/**
	 * Builds dataDir + separator + dirName from the plugin info and creates it, with missing
	 * parents, when it is not already a directory. dirName "files" gives <dataDir>/files. The
	 * result of mkdirs is not checked.
	 */
	private File getPluginDataDir(String dirName) {
		String path = pluginLoader.getPluginInfo().dataDir + File.separator + dirName;
		File dir = new File(path);
		if(dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// A non-null proxy intent marks a plugin service. Binding then goes through
		// PluginServiceProxy with the proxy intent, which carries the original one.
		Intent proxyIntent = pluginLoader.getProxyServiceIntent(service);
		if (proxyIntent != null) {
			return PluginServiceProxy.getInstance(pluginLoader.getHostApplicationContext())
					.bindConnection(proxyIntent, conn, flags);
		} else {
			return super.bindService(service, conn, flags);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public Context createConfigurationContext(Configuration overrideConfiguration) {
		// Rewrapping keeps the plugin redirection on the derived context; the same applies to
		// createDisplayContext below.
		return new PluginContextWrapper(pluginLoader, super.createConfigurationContext(overrideConfiguration));
	}

	@Override
	@SuppressLint("NewApi")
	public Context createDisplayContext(Display display) {
		return new PluginContextWrapper(pluginLoader, super.createDisplayContext(display));
	}

	@Override
	public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
		// Packages the plugin manager knows get a PluginPackageContext over that plugin's own base
		// context, and flags is not used on this branch. Any other name goes to the system.
		if (SHPluginMananger.mananger.getAllPlugins().contains(packageName)) {
			return new PluginPackageContext(SHPluginMananger.mananger.loadPlugin(packageName).getPluginBaseContext());
		}
		return super.createPackageContext(packageName, flags);
	}

	@Override
	public Context getApplicationContext() {
		// feature flag 0x2: use the plugin's own Application
		if ((pluginLoader.featureFlags & 2) != 0) {
			return pluginLoader.getApplication();
		}
		return super.getApplicationContext();
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		// Returns the cached info while the weak reference still holds it. Each rebuild edits the
		// loader's PackageInfo.applicationInfo in place.
		if ((appInfoRef != null) && (appInfoRef.get() != null)) {
			return (ApplicationInfo) appInfoRef.get();
		}

		if ((pluginLoader.featureFlags & 2) != 0) {
			PackageInfo pluginPackageInfo = pluginLoader.getPluginPackageInfo();
			ApplicationInfo appInfo = pluginPackageInfo.applicationInfo;
			PluginInfo pluginInfo = pluginLoader.getPluginInfo();
			// 有些插件未声明Application,使用一个通用的Application对象处理.
			if(appInfo == null) {
				appInfo = new ApplicationInfo();
				appInfo.className = PluginApplication.class.getName();
				appInfo.packageName = pluginInfo.pluginName;
				appInfo.taskAffinity = appInfo.packageName;
			}
			// Points the source, data and native library paths at the plugin's files, so code that
			// reads ApplicationInfo directly finds the plugin instead of the host.
			appInfo.publicSourceDir = pluginInfo.pluginFile;
			appInfo.dataDir = pluginInfo.dataDir;
			appInfo.sourceDir = pluginInfo.pluginFile;
			appInfo.processName = ProcessUtils.getProcessName();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				appInfo.nativeLibraryDir = pluginInfo.libraryDir;
			}
			appInfoRef = new WeakReference(appInfo);
			return appInfo;
		} else {			
			// With flag 0x2 clear, the host's info is returned unchanged and nothing is cached.
			return super.getApplicationInfo();
		}
	}

	@Override
	public AssetManager getAssets() {
		return pluginLoader.getAsset();
	}

	@SuppressLint("NewApi")
	@Override
	public File getCacheDir() {
		// Puts each plugin's cache in a subdirectory of the host cache dir named after the plugin,
		// created on demand, so plugins don't share cache files.
		File dir = new File(super.getCacheDir(), pluginLoader.getPluginInfo().pluginName);
		if(dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	public ClassLoader getClassLoader() {
		return pluginLoader.getClassLoader();
	}
	
	@SuppressLint("NewApi")
	@Override
	public File getCodeCacheDir() {
		// Returns the plugin's data directory itself. Unlike the other directory getters, this one
		// is not created.
		return new File(pluginLoader.getPluginInfo().dataDir);
    }

	@Override
	public File getDatabasePath(String name) {
		// Databases live under <dataDir>/databases, which getPluginDataDir creates. The name is
		// appended as given.
		File dir = getPluginDataDir("databases");
		return new File(dir, name);
	}

	@Override
	public File getDir(String name, int mode) {
		// Uses the framework's "app_" prefix: getDir("x", 0) gives <dataDir>/app_x, owner-only.
		File dir = getPluginDataDir("app_"+name);
		return setPluginFilePermissions(dir, mode);
	}

	@Override
	public File getFilesDir() {
		return getPluginDataDir("files");
	}

	@Override
	public String getHostPackageName() {
		// Always the host's name, whatever getPackageName reports under flag 0x1.
		return super.getPackageName();
	}
	
	@SuppressLint("NewApi")
	@Override
	public String getPackageCodePath() {
		return pluginLoader.getPluginInfo().pluginFile;
	}

	@SuppressLint("NewApi")
	@Override	
	public PackageManager getPackageManager() {
		return pluginLoader.getPluginPackageManager();
	}

	@SuppressLint("NewApi")
	@Override
	public String getPackageName() {
		// feature flag 0x1: report the plugin's package name
		if ((pluginLoader.featureFlags & 1) != 0) {
			return pluginLoader.getPluginInfo().pluginName;
		}					
		return super.getPackageName();
	}
	
	@SuppressLint("NewApi")
	@Override
	public String getPackageResourcePath() {
		return pluginLoader.getPluginInfo().pluginFile;
	}

	@Override
	public SHPluginLoader getPluginLoader() {
		return pluginLoader;
	}

	@Override
	public Resources getResources() {
		// Built once from the plugin's assets. Display metrics and configuration are copied from
		// the plugin manager's resources at the first call, and the same object is returned after
		// that.
		if(resources == null) {
			Resources preResources = SHPluginMananger.mananger.getResources();
			resources = new Resources(getAssets(), preResources.getDisplayMetrics(), preResources.getConfiguration());
		}
		
		return resources;
	}
	
	@Override
	public Object getSystemService(String name) {
		// Only the inflater is redirected, so layouts inflate against the plugin's Application.
		// Every other service comes from the base context.
		if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			return getLayoutInflater();
		}
		return super.getSystemService(name);
	}

	@Override
	public Resources.Theme getTheme() {
		// The theme is built once over the plugin resources, always from
		// Theme_Translucent_NoTitleBar. themeResId is set only here.
		if (this.theme == null) {
			this.themeResId = android.R.style.Theme_Translucent_NoTitleBar;
			this.theme = getResources().newTheme();
			this.theme.applyStyle(themeResId, true);
		}
		return this.theme;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// Here mode only sets file permissions. The path comes from getDatabasePath, so the
		// database sits in the plugin's databases directory; the same holds for the overload
		// below.
		File databaseFile = setPluginFilePermissions(getDatabasePath(name), mode);
		return SQLiteDatabase.openOrCreateDatabase(databaseFile, factory);
	}

	@SuppressLint("NewApi")
	@Override	
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		File databaseFile = setPluginFilePermissions(getDatabasePath(name), mode);
		return SQLiteDatabase.openOrCreateDatabase(databaseFile.getAbsolutePath(), factory, errorHandler);
	}
	
	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter) {
		// The proxy is what the system registers, never the plugin receiver itself.
		return super.registerReceiver(getOrCreateProxyReceiver(receiver), filter);
	}

	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
		return super.registerReceiver(getOrCreateProxyReceiver(receiver), filter, broadcastPermission, scheduler);
	}

	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(intent);
	}

	@Override
	public void startActivity(Intent intent) {
		// A non-null proxy intent means a plugin activity, which is launched through the host with
		// the proxy intent. The options overload below does the same.
		Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
		if (proxyIntent != null) {
			super.startActivity(proxyIntent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		Intent proxyIntent = pluginLoader.getProxyActivityIntent(intent);
		if (proxyIntent != null) {
			super.startActivity(proxyIntent, options);
		} else {
			super.startActivity(intent, options);
		}
	}

	@Override
	public ComponentName startService(Intent intent) {
		Intent proxyIntent = pluginLoader.getProxyServiceIntent(intent);
		if (proxyIntent != null) {
			// The proxy service is started, but the plugin's own component from the caller's
			// intent is returned in place of the system's result.
			super.startService(proxyIntent);
			return intent.getComponent();
		} else {
			return super.startService(intent);
		}
	}

	@Override
	public boolean stopService(Intent intent) {
		Intent proxyIntent = pluginLoader.getProxyServiceIntent(intent);
		if (proxyIntent != null) {
			// For plugin services the proxy intent only serves as a test. Stopping is handed to
			// PluginServiceProxy with the plugin component, using the base context rather than the
			// host application context.
			return PluginServiceProxy.getInstance(getBaseContext()).handleUnbindComplete(intent.getComponent());
		} else {
			return super.stopService(intent);
		}
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		// Every connection goes to PluginServiceProxy; the base context's unbindService is not
		// called here.
		PluginServiceProxy.getInstance(pluginLoader.getHostApplicationContext()).unbindConnection(conn);
	}

	@Override
	public void unregisterReceiver(PluginBroadcastReceiver receiver) {
		// Unregisters the proxy the receiver reports, matching the one registerReceiver
		// registered.
		super.unregisterReceiver(receiver.getProxyReceiver());
	}

}
