package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.text.TextUtils;

/**
 * Values kept for this app, first in the system settings, else in the shared secret file.
 */
public class KVManager {
    public static String getValueFromThisApp(Context context, String key) {
        String value = SystemSettingsStore.getSetting(context, key);
        if (TextUtils.isEmpty(value)) {
            value = new SecretStore().getValue(key);
        }
        return value;
    }
}
