/*
 * Drives plugin upgrades: checkUpgrades sends installed versions to the update server, and the
 * callbacks feed the answer to enqueueUpdates, which queues downloads for each newer plugin and
 * its dependencies and stores per plugin the download id, target version and the names to install
 * together. Download broadcasts reach UpgradeReceiver, which reports failure or leads to
 * downloadAndInstall for the stored list. Next-check times live in prefs and become delayed what-1
 * messages on a handler on the plugin handler thread. Plugins learn of progress through numbered
 * states set with notifyState.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.helper.PluginPrefs;
import com.sohu.android.plugin.helper.PluginPrefsEditor;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient.PluginUpdateInfo;
import com.sohu.android.plugin.utils.DownloadDialogUtils;
import com.sohu.android.plugin.utils.LogUploadHelper;
import com.sohu.android.plugin.utils.NetWorkUtils;
import com.sohu.android.plugin.widget.DialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {
	private SHPluginMananger manager;
	private static volatile UpgradeManager instance;
	private Context context;
	private Handler handler;
	private BroadcastReceiver receiver = new UpgradeReceiver(this);
	PluginPrefs helper;

	private UpgradeManager(Context context) {
		this.context = context.getApplicationContext();
		this.manager = SHPluginMananger.sharedInstance(context);
		this.helper = PluginPrefs.getInstance(context);
		// Check messages are handled by UpgradeHandler on the plugin handler thread's looper, not
		// the main thread.
		this.handler = new UpgradeHandler(this, PluginHandlerThread.handlerThread().getLooper());
		IntentFilter filter = new IntentFilter("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
		filter.addAction("com.sohu.plugin.action.DOWNLOAD_FAILED");
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		// The download actions match only with pluginupgrade data, the same prefix as the tags set
		// in enqueueUpdate.
		filter.addDataScheme("pluginupgrade");
		this.context.registerReceiver(this.receiver, filter);
		// A date change carries no data, so it can match only a filter without a scheme.
		this.context.registerReceiver(this.receiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
	}

	public static UpgradeManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UpgradeManager.class) {
				if (instance == null)
					instance = new UpgradeManager(context);
			}
		}
		return instance;
	}

    /**
     * Returns the names whose downloads were queued, dependencies ahead of the plugins needing
     * them. A rollback entry is not downloaded: a known plugin whose current version differs from
     * its built-in one is uninstalled, and those plugins get state 6 only when nothing else was
     * queued.
     */
    List enqueueUpdates(PluginUpdateInfo[] updates, boolean skipDownload, boolean showDialog, boolean autoDownload) {
        List list = new LinkedList();
        List rolledBack = new LinkedList();
        for (PluginUpdateInfo update : updates) {
            if (update.rollback == 0) {
                list.addAll(enqueueUpdate(update, skipDownload, showDialog, autoDownload));
            } else {
                if (!manager.getAllPlugins().contains(update.pluginName)) {
                    continue;
                }
                // Roll back by uninstalling, unless the built-in version is already active
                SHPluginLoader loader = manager.loadPlugin(update.pluginName);
                if (loader.getCurrentVersion() != loader.getPluginInfo().buildInVersion) {
                    manager.loadPlugin(update.pluginName).uninstall();
                    rolledBack.add(update.pluginName);
                }
            }
        }
        if (list.size() == 0 && rolledBack.size() > 0) {
            notifyState(rolledBack, 6);
        }
        return list;
    }
    
    private List enqueueUpdate(PluginUpdateInfo update, boolean skipDownload, boolean showDialog, boolean autoDownload) {
        List list = new LinkedList();
        SHPluginLoader loader = manager.loadPlugin(update.pluginName);
        PluginInfo pluginInfo = loader.getPluginInfo();
        DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
        int installedVersion = 0;
        if (loader.isInstalled()) {
            installedVersion = loader.getPluginPackageInfo().versionCode;
        }
        // Only strictly newer versions are queued; with installed 3 and built-in 5, version 5 is
        // skipped and version 6 is queued.
        if (update.versionCode > Math.max(installedVersion, pluginInfo.buildInVersion)) {
            if (!skipDownload) {
	            // size is what remains to fetch: a 10 MB file with 4 MB already downloaded under
	            // the same URL leaves 6 MB; each dependency adds its remaining bytes, or its full
	            // fileSize when no total is known.
	            long size = update.fileSize;
	            DownloadManager.DownloadRequest req = downloadManager.getDownloadRequestOfUrl(update.url);
	            if (req != null) {
				    size -= req.getProgressInfo().downloadedSize;
	            }
                PluginUpdateInfo[] depends = update.depends;
                if (depends != null)
                {
                    for (PluginUpdateInfo depend : depends)
                    {
                        DownloadManager.DownloadRequest dependRequest = downloadManager.getDownloadRequestOfUrl(depend.url);
                        if (dependRequest != null) {
                            DownloadManager.DownloadProgressInfo progressInfo = dependRequest.getProgressInfo();
                            if (progressInfo.totalSize > 0L) {
                                size += (progressInfo.totalSize - progressInfo.downloadedSize);
                            } else {
                                size += depend.fileSize;
                            }
                        } else {
                            size += depend.fileSize;
                        }
                    }
                }
                int netType = NetWorkUtils.getNetWorkType((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
                DialogFactory dialogFactory = STeamerConfiguration.getInstance().getDialogFactory();
                // The dialog appears only when all four conditions hold and bytes remain; nothing
                // left counts as confirmed, and otherwise netType keeps its existing value.
                if (showDialog && autoDownload && netType != 1 && dialogFactory != null) {
                    boolean confirmed;
                    if (size <= 0L) {
                        confirmed = true;
                    } else {
                    	confirmed = DownloadDialogUtils.showDialogAlert(context, size, dialogFactory);
                    }
                    // Confirming allows mobile data, declining leaves Wi-Fi only; the choice is
                    // added onto each dependency's own netType.
                    update.netType = confirmed ? DownloadManager.DownloadRequest.NETWORK_MOBILE : DownloadManager.DownloadRequest.NETWORK_WIFI;
                    if (update.depends != null) {
                        for (PluginUpdateInfo dependInfo : update.depends) {
                            dependInfo.netType = dependInfo.netType + update.netType;
                        }
                    }
                }
            } 
            if (update.depends != null) {
                // Dependencies are queued recursively with skipDownload true, so they get no
                // dialog, no tag and no stored list, and their names go ahead of this plugin's.
                list.addAll(enqueueUpdates(update.depends, true, showDialog, autoDownload));
            }
            list.add(update.pluginName);
	        // Each download expires after 259200000 ms, three days.
	        DownloadManager.DownloadRequest request = new DownloadManager.DownloadRequest(update.url).setAllowedNetType(update.netType).setMd5(update.md5).setExpTime(259200000L).setFileSize(update.fileSize);
	        
            PluginPrefsEditor editor = helper.edit();
            if (!skipDownload) {
                // Only the top-level request gets the pluginupgrade:name tag and the full name
                // list that downloadAndInstall later walks.
                request.setTag((new StringBuilder()).append("pluginupgrade:").append(update.pluginName).toString());
                editor.putUpgradingDepends(update.pluginName, list);
            }
            
	        // Download id and target version are stored for every queued plugin, dependencies
	        // included, since downloadAndInstall looks each name up separately.
	        long downloadId = downloadManager.enqueue(request);
	        editor.putDownloadId(update.pluginName, downloadId)
	        	.putPluginVersion(update.pluginName, update.versionCode).apply();
        }
        return list;
    }

    /**
     * Stores now plus time as the next check for the plugin, or globally for an empty name, then
     * schedules it through checkFor with at least 5 seconds' delay.
     */
    void scheduleCheck(long time, String pluginName) {
        
        if (TextUtils.isEmpty(pluginName)) {
            helper.edit().putGlobalUpdateTime(System.currentTimeMillis() + time).apply();
        } else {
            helper.edit().putUpdateTime(pluginName, System.currentTimeMillis() + time).apply();
        }
        checkFor(pluginName);
    }

    void notifyState(Collection collection, int state) {
        // A null collection is ignored.
        if (collection != null) {
            for (Iterator iterator = collection.iterator(); iterator.hasNext(); )
                manager.loadPlugin((String) iterator.next()).notifyUpdateStateChanged(state);

        }
    }
    
    /**
     * Synchronized so two installs can't interleave. The stored list ends with pluginName itself,
     * so the loop installs each dependency, then the plugin. A name is skipped unless its planned
     * version is above both current and installed; a missing download id or file becomes
     * FileNotFoundException, and a null stored list also ends in the catch branch.
     */
    final synchronized void downloadAndInstall(String pluginName) {
        Collection upgradingDepends = helper.getUpgradingDepends(pluginName);
        try {
            notifyState(upgradingDepends, 4);
		    int targetVersion = helper.getPluginVersion(pluginName);
		    SHPluginLoader loader = manager.loadPlugin(pluginName);
		    // The version in use before the install loop below, for the upgrade log.
		    int currentVersion = Math.max(loader.getCurrentVersion(), loader.getInstalledVersion());
            DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
		    String name;
            for (Iterator iter = upgradingDepends.iterator(); iter.hasNext(); ) {
			    name = (String)iter.next();
			    int planVersion = helper.getPluginVersion(name);
			    SHPluginLoader dependLoader = manager.loadPlugin(name);
                if (planVersion > Math.max(dependLoader.getCurrentVersion(), dependLoader.getInstalledVersion())) {
                    long downloadFileId = helper.getDownloadId(name);
                    if (downloadFileId == 0L) {
                        throw new FileNotFoundException((new StringBuilder()).append("download file id null of plugin:").append(name).toString());
                    }
                    
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadFileId);
                    if (uri == null) {
                        throw new FileNotFoundException((new StringBuilder()).append("file local url null of plugin:").append(name).toString());
                    }
                    
                    File file = new File(uri.getPath());
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        manager.installPlugin(name, fileInputStream);
                        dependLoader.setInstalledVersion(planVersion);
                    } catch (Exception installError) {
                        // The stream is closed on the failure path before the error propagates,
                        // and below on success.
                        fileInputStream.close();
                        throw installError;
                    }
                    fileInputStream.close();
                }
		    }

            // Only pluginName gets the final state 6; any failure instead gives state 7 to every
            // listed plugin and uploads a failure report.
            LogUploadHelper.uploadPluginUpdateLog(context, pluginName, currentVersion, targetVersion);
            loader.notifyUpdateStateChanged(6);
        } catch (Exception e) {
		    e.printStackTrace();
		    notifyState(upgradingDepends, 7);
            reportFailure(pluginName);
        }
    }

    final void clearPending(String pluginName) {
        helper.edit().putUpgradingDepends(pluginName, null).apply();
    }

    final void reportFailure(String pluginName) {
        SHPluginLoader loader = manager.loadPlugin(pluginName);
        PluginInfo pluginInfo = loader.getPluginInfo();
        int installedVersion = 0;
        if (loader.isInstalled()) {
            installedVersion = loader.getPluginPackageInfo().versionCode;
        }
        // Uses the built-in and installed package versions, not the loader's current version used
        // in downloadAndInstall.
        int currentVersion = Math.max(pluginInfo.buildInVersion, installedVersion);
        int targetVersion = helper.getPluginVersion(pluginName);
        LogUploadHelper.uploadPluginUpdateFailedInfo(context, pluginName, currentVersion, targetVersion);
    }

    public void checkNow() {
        // A global check after at least 5 seconds.
        checkDelayed(5000L);
    }

    public void checkDelayed(long delayed) {
        scheduleFor(null, delayed);
    }

    public void checkFor(String pluginName) {
        scheduleFor(pluginName, 5000L);
    }


    /**
     * Does nothing unless auto upgrade checks are on. A name found among all plugins becomes a
     * global check. Removing what-1 messages with a null object clears every pending one. The
     * delay is the later of the stored time and the minimum: a stored time 60 s ahead with delayed
     * 5000 gives 60 s; one already past gives 5 s.
     */
    public void scheduleFor(String pluginName, long delayed) {
        if (STeamerConfiguration.getInstance().isCheckUpgradeAuto()) {
            if (!TextUtils.isEmpty(pluginName) && manager.getAllPlugins().contains(pluginName)) {
                pluginName = null;
            }
            handler.removeMessages(1, pluginName);
            long time = TextUtils.isEmpty(pluginName) ? helper.getGlobalUpdateTime() : helper.getUpdateTime(pluginName);
            time = Math.max(time - System.currentTimeMillis(), delayed);
            handler.sendMessageDelayed(handler.obtainMessage(1, pluginName), time);
        }
    }

    /**
     * With auto checks on and a network, the next check is first pushed a day ahead, then one
     * request covers every named plugin and state 1 is set on all of them once it is issued; with
     * no network state 3 is set instead.
     */
    public void checkUpgrades(String pluginName, boolean showDialog, boolean autoDownload) {
        if (!STeamerConfiguration.getInstance().isCheckUpgradeAuto()) {
            checkFor(pluginName);
        } else {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Collection allPluginNames;
            if (!TextUtils.isEmpty(pluginName)) {
                allPluginNames = new ArrayList();
                allPluginNames.add(pluginName);
            } else {
                allPluginNames = manager.getAllPlugins();
            }
            if (NetWorkUtils.getNetWorkType(cm) <= 0) {
                notifyState(allPluginNames, 3);
            } else {
                scheduleCheck(DateUtils.DAY_IN_MILLIS, pluginName);
                JSONArray array = new JSONArray();
		        String plugin;
                for (Iterator iterator = allPluginNames.iterator(); iterator.hasNext();) {
                    plugin = (String)iterator.next();

                    if(!TextUtils.isEmpty(plugin)) {
                        JSONObject json = new JSONObject();
                        try {
                            SHPluginLoader loader = manager.loadPlugin(plugin);
                            json.put("pluginName", plugin);
                            json.put("pluginVer", Math.max(loader.getCurrentVersion(), loader.getInstalledVersion()));
                            json.put("pluginId", KVManager.getValueFromThisApp(context, (new StringBuilder()).append(plugin).append(".STeamerId").toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        array.put(json);
                    }
                }
                PluginHttpClient.defaultClient().getAllPluginUpdateInfo(context, array, FrameworkBuild.FRAMEWORK_VERSION, new UpdateSuccessCallback(this, showDialog, autoDownload, pluginName, allPluginNames), new UpdateErrorCallback(this, pluginName, allPluginNames));
                notifyState(allPluginNames, 1);
            }
        }
    }

    public void checkAll() {
        // Checks every plugin without dialogs or auto download.
        checkPlugin(null);
    }
    
    public void checkPlugin(String pluginName) {
        checkUpgrades(pluginName, false, false);
    }
}
