/*
 * Builds a query string of device and host-app details and sends it, joined to a caller's log
 * text, through the log collector for immediate posting. buildLogParams gathers the per-plugin and
 * device ids, the framework and app versions, the channel, the network type and an optional push
 * id. uploadLog appends the caller's content after an '&'. The two upgrade helpers format success
 * and failure records.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.helper.PluginPrefs;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.log.collector.api.LogInstance;

public class LogUploadHelper {

    
    /**
     * Reads an integer from the application's manifest meta-data. A missing key, missing meta-data
     * or a failed lookup leaves 0.
     */
    private static int getPushPid(Context context){
        ApplicationInfo info= null;
        int pushPid = 0;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                pushPid = info.metaData.getInt("SOHUPUSH_PID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pushPid;
    }
    
    private static StringBuffer buildLogParams(Context context, String pluginId) {
        StringBuffer sb = new StringBuffer();
        // StringBuffer appends a null value as the text null, for example when the per-plugin id
        // or the channel is unset.
        sb.append("c=").append(KVManager.getValueFromThisApp(context, pluginId + ".STeamerId"));
        sb.append("&p=a");
        sb.append("&id=").append(PluginPrefs.getInstance(context).getSteamerId());
        sb.append("&sdk-v=").append(FrameworkBuild.FRAMEWORK_VERSION);
        sb.append("&v=").append(getAppVersionName(context));
        sb.append("&channel=").append(STeamerConfiguration.getInstance().getChannelID());
        int netWorkType = NetWorkUtils
                .getNetWorkType((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Network types 1 to 4 map to wifi, 2g, 3g and 4g; any other value leaves net out.
        if (netWorkType == 1) {
            sb.append("&net=wifi");
        } else if (netWorkType == 2) {
            sb.append("&net=2g");
        } else if (netWorkType == 3) {
            sb.append("&net=3g");
        }else if (netWorkType == 4) {
                sb.append("&net=4g");
        }
        // u is sent only when the meta-data id is non-zero.
        if(getPushPid(context) != 0){
            sb.append("&u=").append(getPushPid(context));//推送所需的推送包标识
        }
        
        return sb;
    }

    /**
     * Falls back to an empty string when the package info cannot be read.
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void uploadLog(Context context, String pluginId, int priority, String logContent) {
        LogInstance logInstance = LogInstance.getLogInstance(context);
        // Example: content "a=b" is posted as the common parameters followed by "&a=b".
        logInstance.getLogCollect().addLogAndPostNow(priority,
                buildLogParams(context, pluginId).append("&").append(logContent).toString());
    }

    public static void uploadPluginUpdateFailedInfo(Context context, String pluginId, int oldVersion, int newVersion) {
        // Posts with priority 1. For pluginId "x", old 3 and new 5, the content is marked
        // statType=upgrade-f and ends with objType=x&old-v=3&new-v=5.
        uploadLog( context,  pluginId,1,
                String.format("Type=steamer&statType=upgrade-f&objType=%s&old-v=%d&new-v=%d", pluginId, oldVersion, newVersion));
    }

    public static void uploadPluginUpdateLog(Context context, String pluginId, int oldVersion, int newVersion) {
        // Same format as the failure record, but with statType=upgrade.
        uploadLog( context,  pluginId,1,
                String.format("Type=steamer&statType=upgrade&objType=%s&old-v=%d&new-v=%d", pluginId, oldVersion, newVersion));

    }

}
