/*
 * Lazily creates one process-wide instance holding the application context and hands out a log
 * collector created from a plugin. Once created, the collector is cached; until then each call
 * retries and returns a shared fallback.
 */
package com.sohu.android.plugin.log.collector.api;

import android.content.Context;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class LogInstance {

	private static volatile LogInstance instance;
	
	private ILogCollect logCollect;

	private static final ILogCollect emptyLogCollect = new LogCollectEmpty();

	private Context appContext;
	
	private LogInstance(Context context) {
		this.appContext = context.getApplicationContext();
	}

	public static LogInstance getLogInstance(Context context) {
		if (instance == null) {
			synchronized (LogInstance.class) {
				// The second check inside the lock keeps two racing threads from both
				// constructing, and the volatile field makes the published instance visible to
				// other threads.
				if (instance == null)
					instance = new LogInstance(context.getApplicationContext());
			}
		}
		return instance;
	}

	public ILogCollect getLogCollect() {
		if(logCollect != null) {
			return logCollect;
		}
		SHPluginMananger sharedInstance = SHPluginMananger.sharedInstance(appContext);
		SHPluginLoader pluginLoader = sharedInstance.loadPlugin("com.sohu.news.log");
		try {
			// Only a built-in or initialized plugin is asked for the component; a failure while
			// creating it or casting it falls back without caching anything.
			if (pluginLoader.isBuildIn() || pluginLoader.isInited()) {
				logCollect = (ILogCollect) pluginLoader
						.newComponent("com.sohu.news.log.LogManager");
				return logCollect;
			}
		} catch(Throwable t) {
			// nothing
		}
		return emptyLogCollect;
	}

}
