/*
 * Batches writes to PluginPrefs' preferences in a single SharedPreferences.Editor; each put
 * returns the editor for chaining, and nothing is stored until apply() runs. Key names must match
 * the ones PluginPrefs reads.
 */
package com.sohu.android.plugin.helper;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collection;

import org.json.JSONArray;

public class PluginPrefsEditor {

    final PluginPrefs owner;
    private SharedPreferences.Editor editor;

    PluginPrefsEditor(PluginPrefs prefs) {
        owner = prefs;
        editor = prefs.prefs.edit();
    }

    public PluginPrefsEditor putGlobalUpdateTime(long globalUpdateTime) {
        editor.putLong("UpdateTime", globalUpdateTime);
        return this;
    }

    public PluginPrefsEditor putImei(String imei) {
        editor.putString("Steamer_imei", imei);
        return this;
    }

    public PluginPrefsEditor putPluginVersion(String pkgName, int version) {
        editor.putInt("pluginVersion_" + pkgName, version);
        return this;
    }

    public PluginPrefsEditor putUpdateTime(String pkgName, long updateTime) {
        editor.putLong("UpdateTime_" + pkgName, updateTime);
        return this;
    }

    public PluginPrefsEditor putUpgradingDepends(String pkgName, Collection depends) {
        String val;
        if (depends == null) {
            val = "[]";
        } else {
            // A collection such as core and ui is stored as the JSON text ["core","ui"], the form
            // getUpgradingDepends parses back; null stores an empty array.
            JSONArray jsonArr = new JSONArray(depends);
            val = jsonArr.toString();
        }
        editor.putString("UpgradingDepends_" + pkgName, val);
        return this;
    }

    public void apply() {
        // Editor.apply exists from API 9 and writes asynchronously; older devices fall back to the
        // blocking commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public PluginPrefsEditor putImsi(String imsi) {
        editor.putString("Steamer_imsi", imsi);
        return this;
    }

    public PluginPrefsEditor putDownloadId(String plugin, long downloadID) {
        editor.putLong("DownloadId_" + plugin, downloadID);
        return this;
    }
}
