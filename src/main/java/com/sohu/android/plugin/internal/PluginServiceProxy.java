/*
 * Hosts plugin services inside one real proxy service: plugin service instances live in records,
 * keyed by component, and each lifecycle call received through ServiceLifecycle is fanned out to
 * them. Start, rebind and unbind intents go through resolveAndRun, which picks the plugin name,
 * initialises the plugin in the background and lets a PluginLoadedCallback resolve the target
 * service before the given callback runs. Binding goes the other way: bindConnection wraps the
 * caller's connection, the wrapper talks to the ProxyBinder from onBind, and unbindConnection
 * undoes both.
 */
package com.sohu.android.plugin.internal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.sohu.android.plugin.app.PluginService;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ServiceLifecycle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class PluginServiceProxy implements ServiceLifecycle {
	private static PluginServiceProxy instance;
	private ProxyService proxyService;
	Context appContext;
	/**
	 * Maps each caller's ServiceConnection to the wrapper actually bound with the system; as a
	 * WeakHashMap, an entry can vanish once the caller's connection is no longer strongly
	 * reachable.
	 */
	private Map connections = new WeakHashMap();
	/**
	 * Running plugin services by ComponentName; while it is non-empty onDestroy keeps the proxy
	 * alive.
	 */
	Map records = new HashMap();
	boolean targetLegacy;
	
	private PluginServiceProxy(Context context) {
		this.appContext = context.getApplicationContext();
		// Apps targeting below API 5 get START_STICKY_COMPATIBILITY from onStartCommand instead of
		// START_STICKY.
		this.targetLegacy = this.appContext.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
	}

	public static PluginServiceProxy getInstance(Context context) {
		if (instance == null) {
			synchronized(PluginServiceProxy.class) {
				if (instance == null)
					instance = new PluginServiceProxy(context);
			}
		}
		return instance;
	}
	
	private void resolveAndRun(Intent intent, ResultCallback callback) {
		String pluginName = "";
		// Reading extras can throw while unparcelling, so a failure just leaves the name empty for
		// the fallbacks below.
		try {
			pluginName = intent.getStringExtra("pluginName");
		} catch (Exception e) {
		}
		Intent subIntent = intent.getParcelableExtra("pluginIntent");
		// Name order: the pluginName extra, then the package of the sub-intent's component, then
		// the proxy service's default name for the outer intent.
		if (TextUtils.isEmpty(pluginName)) {
			if (subIntent != null) {
				ComponentName component = subIntent.getComponent();
				if (component != null) {
					pluginName = component.getPackageName();
				} else {
					pluginName = getProxyService().getDefaultPluginName(intent);
				}
			} else {
				pluginName = getProxyService().getDefaultPluginName(intent);
			}
		}
		// The outer intent is passed as the fallback so a target can still be resolved when no
		// pluginIntent extra was sent.
		SHPluginMananger.sharedInstance(appContext).initPluginInBackground(pluginName, new PluginLoadedCallback(this, subIntent, intent, callback));
	}
	
	public final ProxyService getProxyService() {
		return this.proxyService;
	}
	
	public final void unbindConnection(ServiceConnection connection) {
		// A connection never wrapped by bindConnection, or whose weak entry is gone, is unbound
		// directly.
		ServiceConnectionWrapper wrapper = (ServiceConnectionWrapper) this.connections.remove(connection);
		if (wrapper != null) {
			// The system binding is dropped first, then the plugin-side bind count is released
			// through the proxy binder.
			this.appContext.unbindService(wrapper);
			wrapper.unregister();
		} else {
			this.appContext.unbindService(connection);
		}
	}
	
	public final void setProxyService(ProxyService proxyService) {
		this.proxyService = proxyService;
	}
	
	public final boolean handleUnbindComplete(ComponentName component) {
		ServiceRecord record = (ServiceRecord) this.records.get(component);
		if (record != null) {
			// The unbind is posted only when a record exists; the destroy step is posted either
			// way, and the result tells whether a record was found.
			PluginHandlerThread.mainHandler().post(new UnbindRunnable(this, component));
		}
		PluginHandlerThread.mainHandler().post(new DestroyRunnable(this));
		return record != null;
	}
	
	public final boolean bindConnection(Intent intent, ServiceConnection connection, int flags) {
		// The wrapper keeps the pluginIntent extra so the plugin component, not the proxy's, is
		// reported back to the caller.
		ServiceConnectionWrapper wrapper = new ServiceConnectionWrapper(this, connection, intent.getParcelableExtra("pluginIntent"));
		this.connections.put(connection, wrapper);
		// The outer intent is bound, so the system connects to the proxy service and the wrapper
		// then asks it for the plugin binder.
		return this.appContext.bindService(intent, wrapper, flags);
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return new ProxyBinder(this);
	}

	@Override
	public final void onConfigurationChanged(Configuration config) {
        Iterator iterator = this.records.values().iterator();

        while (iterator.hasNext()) {
            ServiceRecord record = (ServiceRecord) iterator.next();

            record.service.onConfigurationChanged(config);
        }

    }

	@Override
	public final void onCreate() {
		Iterator iterator = this.records.values().iterator();

        while (iterator.hasNext()) {
            ServiceRecord record = (ServiceRecord) iterator.next();

            // Hands the current proxy service to each running plugin service, for example after
            // onDestroy restarted the proxy while records were non-empty.
            record.service.setProxy(getProxyService());
        }

    }

	@Override
	public final void onDestroy() {
		// Restart the proxy service while plugin services are still running
		if (!this.records.isEmpty()) {
            this.appContext.startService(new Intent(this.appContext, this.getProxyService().getClass()));
        } else {
            // With no plugin services left the reference is dropped; getProxyService returns null
            // until setProxyService is called again.
            this.proxyService = null;
        }

    }

	@Override
	public final void onLowMemory() {
		Iterator iterator = this.records.values().iterator();

        while (iterator.hasNext()) {
            ServiceRecord record = (ServiceRecord) iterator.next();

            record.service.onLowMemory();
        }

    }

	@Override
	public final void onRebind(Intent intent) {
		if ((intent == null) || (intent.getComponent() == null)) {
            return;
        }
        resolveAndRun(intent, new RebindCallback(this));
    }

	@Override
	public final void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		ResultHolder holder = new ResultHolder();
		// The sticky default is returned unless ServiceStartCallback changes holder.result before
		// resolveAndRun returns; a later change cannot reach this return.
		holder.result = targetLegacy ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
		if (intent == null) {
			// A null intent, as the system sends when restarting a sticky service, resolves
			// nothing.
			return (Integer) holder.result;
		}

		resolveAndRun(intent, new ServiceStartCallback(this, holder, flags, startId));
		return (Integer) holder.result;
	}

	@Override
	public final void onTaskRemoved(Intent rootIntent) {
		Iterator iterator = this.records.values().iterator();

        while (iterator.hasNext()) {
            ServiceRecord record = (ServiceRecord) iterator.next();

            record.service.onTaskRemoved(rootIntent);
        }

    }

	@Override
	public final void onTrimMemory(int level) {
		Iterator iterator = this.records.values().iterator();

        while (iterator.hasNext()) {
            ServiceRecord record = (ServiceRecord) iterator.next();

            record.service.onTrimMemory(level);
        }

    }

	@Override
	public final boolean onUnbind(Intent intent) {
		ResultHolder holder = new ResultHolder();
        // false is returned unless UnbindCallback sets holder.result before resolveAndRun returns.
        holder.result = false;

        if ((intent == null) || (intent.getComponent() == null)) {
            return (Boolean) holder.result;
        }

        resolveAndRun(intent, new UnbindCallback(this, holder));
        return (Boolean) holder.result;
    }
	
	// Returns the running plugin service for the intent's component, creating it on first use
	ServiceRecord getOrCreateRecord(Intent rawIntent) {
		ComponentName component = rawIntent.getComponent();
		ServiceRecord record = (ServiceRecord) this.records.get(component);
		if (record == null) {
			record = new ServiceRecord(this);
			// The component's package name serves as the plugin name, so the intent must carry a
			// component here.
			SHPluginLoader loader = SHPluginMananger.sharedInstance(this.appContext).loadPlugin(component.getPackageName());
			try {
				record.service = (PluginService) loader.newComponent(component.getClassName());
				// The record enters records before setProxy, attachBaseContext and onCreate run in
				// that order, so a failure in any of them leaves it registered; every failure is
				// rethrown unchecked.
				this.records.put(component, record);
				record.service.setProxy(getProxyService());
				record.service.attachBaseContext(loader.getPluginBaseContext());
				record.service.onCreate();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
		return record;
	}
}
