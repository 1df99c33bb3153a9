package com.sohu.android.plugin.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUUIDUtils {
    /**
     * Device id: the ANDROID_ID, or a random id kept in the app's preferences when there is none.
     */
    public static String getGUDID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : stored(context, "gudid");
    }

    /**
     * Install id: random, made once and kept in the app's preferences.
     */
    public static String getGUSID(Context context) {
        return stored(context, "gusid");
    }

    private static String stored(Context context, String key) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("SHPluginDevice", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
