/*
 * Requests plugin update information from a remote endpoint and turns the JSON reply into
 * PluginUpdateInfo objects. defaultClient hands out a single shared client. getAllPluginUpdateInfo
 * adds device, host-app and network details to the base client's common pairs and issues a GET. It
 * also passes the base class a converter that parses the reply's data array. Results and failures
 * reach the caller through the success and error callbacks passed in.
 */
package com.sohu.android.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.helper.PluginPrefs;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginHttpClient extends BaseHttpClient {

    public static String productID = null;
    public static final String AESKey = "AES_KEY_16_BYTES";

    private static PluginHttpClient instance;

    /**
     * Creates the shared client lazily. The second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static PluginHttpClient defaultClient() {
        if (instance == null) {
            synchronized (PluginHttpClient.class) {
                if (instance == null)
                    instance = new PluginHttpClient();
            }
        }
        return instance;
    }

    /**
     * version is sent as sdkVer, and plugins is serialized with toString into one plugins
     * parameter. Optional values that cannot be read are dropped or left null, and the request
     * still goes out.
     */
    public void getAllPluginUpdateInfo(final Context context, final JSONArray plugins, int version,
            final HttpSuccessCallBack successCallBack, final HttpErrorCallBack errorCallBack) {
        int networkType = NetWorkUtils
                .getNetWorkType((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        String cpuArch = SHPluginMananger.sharedInstance(context).getCpuArch();
        // Stays null when hashing the device id throws, so gd is then put with a null value.
        String gd = null;
        try {
            gd = MD5Utils.MD5(DeviceUUIDUtils.getGUDID(context));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Map<String, String> paramsMap = commonNameValuePairs();
        paramsMap.put("sid", PluginPrefs.getInstance(context).getSteamerId());
        paramsMap.put("gd", gd);
        paramsMap.put("sdkVer", String.valueOf(version));
        paramsMap.put("pkg", context.getPackageName());
        paramsMap.put("net", String.valueOf(networkType));
        paramsMap.put("cpuArch", cpuArch);
        // If the host package lookup fails, hostVer is simply left out of the parameters.
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            paramsMap.put("hostVer", String.valueOf(versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String channelID = STeamerConfiguration.getInstance().getChannelID();
        // channel is only sent when one is configured and it is non-empty.
        if (!TextUtils.isEmpty(channelID)) {
            paramsMap.put("channel", channelID);
        }
        paramsMap.put("plugins", plugins.toString());

        GET("https://api.plugin-update.example/api/client/sdkupgrade.go", paramsMap,
                new HttpResponseConvertor<PluginUpdateInfo[]>() {
            @Override
            public PluginUpdateInfo[] convertResponse(PluginHttpResponse response) {
                try {
                    JSONObject ob = new JSONObject(response.getResponseString());
                    return PluginUpdateInfo.toList(ob.getJSONArray("data")).toArray(new PluginUpdateInfo[0]);
                } catch (Exception e) {
                }
                return null;
            }
        }, successCallBack, errorCallBack);
    }

    /**
     * Convenience overload that reports sdkVer as 0.
     */
    public void getAllPluginUpdateInfo(Context context, JSONArray plugins, HttpSuccessCallBack successCallBack,
            HttpErrorCallBack errorCallBack) {
        getAllPluginUpdateInfo(context, plugins, 0, successCallBack, errorCallBack);
    }

    /**
     * One entry of the update reply. rollback 1 asks to fall back to the built-in version.
     */
    public static class PluginUpdateInfo {
        public String pluginName;
        public int versionCode;
        public String url;
        public String md5;
        public long fileSize;
        public int rollback;
        public int netType;
        public PluginUpdateInfo[] depends;

        /**
         * Converts each object in order. pluginName is required, because getString throws
         * JSONException when it is absent. The other fields fall back to 0 or null. Nested depends
         * arrays are converted recursively, so a dependency may carry its own depends. A throw at
         * any depth aborts the whole list.
         */
        public static List<PluginUpdateInfo> toList(JSONArray array) throws JSONException {
            List<PluginUpdateInfo> list = new ArrayList<PluginUpdateInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject ob = array.getJSONObject(i);
                PluginUpdateInfo info = new PluginUpdateInfo();
                info.pluginName = ob.getString("pluginName");
                info.versionCode = ob.optInt("versionCode");
                info.url = ob.optString("url", null);
                info.md5 = ob.optString("md5", null);
                info.fileSize = ob.optLong("fileSize");
                info.rollback = ob.optInt("rollback");
                info.netType = ob.optInt("netType");
                JSONArray depends = ob.optJSONArray("depends");
                if (depends != null) {
                    info.depends = toList(depends).toArray(new PluginUpdateInfo[0]);
                }
                list.add(info);
            }
            return list;
        }
    }
}
