/*
 * Reads plugin settings from the private SharedPreferences file "SHPluginPref", through one
 * instance built on the application context. Per-plugin values use keys ending in the package
 * name, and each getter supplies a default when its key is missing. Writes go through edit(),
 * which returns a PluginPrefsEditor over the same preferences.
 */
package com.sohu.android.plugin.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.sohu.android.plugin.utils.DeviceUUIDUtils;
import com.sohu.android.plugin.utils.MD5Utils;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;

public class PluginPrefs {
    SharedPreferences prefs;
    private static PluginPrefs instance;
    private Context context;

    private PluginPrefs(Context context) {
        this.prefs = context.getSharedPreferences("SHPluginPref", Context.MODE_PRIVATE);
        this.context = context;
    }

    public static PluginPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PluginPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public long getUpdateTime(String pkgName) {
        // A plugin with no update time of its own inherits the global one, which itself defaults
        // to 0.
        long gUpdateTime = getGlobalUpdateTime();
        return prefs.getLong("UpdateTime_" + pkgName, gUpdateTime);
    }

    public PluginPrefsEditor edit() {
        return new PluginPrefsEditor(this);
    }

    /**
     * @return global update time of all plugins.
     */
    public long getGlobalUpdateTime() {
        return prefs.getLong("UpdateTime", 0);
    }

    public Collection getUpgradingDepends(String pkgName) {
        // Stored as a JSON array of strings; a missing key reads as an empty array.
        String val = prefs.getString("UpgradingDepends_" + pkgName, "[]");
        Collection collection = new LinkedList();
        try {
            JSONArray jsonArr = new JSONArray(val);
            int length = jsonArr.length();
            int i = 0;
            while (i < length) {
                collection.add(jsonArr.getString(i));
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            prefs.edit().putString("UpgradingDepends_" + pkgName, "[]").commit();
        }
        return collection;
    }

    public long getDownloadId(String pkgName) {
        return prefs.getLong("DownloadId_" + pkgName, 0);
    }

    public String getSteamerId() {
        // The default, an MD5 of two device identifiers, is computed on every call, even when a
        // value is stored.
        return prefs.getString("Steamer_Id", MD5Utils.hexdigest32(DeviceUUIDUtils.getGUDID(context) + DeviceUUIDUtils.getGUSID(context)));
    }

    public int getPluginVersion(String pkgName) {
        return prefs.getInt("pluginVersion_" + pkgName, 0);
    }

    public String getImei() {
        return prefs.getString("Steamer_imei", "000000000000000");
    }

    public String getImsi() {
        return prefs.getString("Steamer_imsi", "00000000000000");
    }
}
