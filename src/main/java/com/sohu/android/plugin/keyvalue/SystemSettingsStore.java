/*
 * Reads and writes checksummed values in the system settings table, but only while the host app's
 * targetSdkVersion is below API 23 (Android 6.0). At or above that level, reads give null and
 * writes do nothing.
 */
package com.sohu.android.plugin.keyvalue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.sohu.android.plugin.helper.PluginHelper;

/**
 * 系统设置中存储的敏感信息，防止篡改
 */
public class SystemSettingsStore {

	public static String getSetting(Context context,String key) {
		String value = null;

		//android 6.0 做适配
		int targetSdkVersion = PluginHelper.getHostContext(context).getApplicationInfo().targetSdkVersion;
		if( targetSdkVersion < Build.VERSION_CODES.M ) {
			try {
				String realValue = Settings.System.getString(context.getContentResolver(), key);
				value =  ChecksumCodec.decodeChecked(realValue);
				
				// A missing setting, a failed check and an empty decoded string all come back as
				// null.
				if( TextUtils.isEmpty(value) ) {
					value = null;
				}
			} catch(Throwable t) {
				// noting
			}
		}

		return value;
	}

	public static void putSetting(Context context,String key, String value) {

		//android 6.0 做适配
		int targetSdkVersion = PluginHelper.getHostContext(context).getApplicationInfo().targetSdkVersion;
		if( targetSdkVersion < Build.VERSION_CODES.M ) {
			// Any Throwable from encoding or from the settings write is swallowed, so a failed
			// write is silent.
			try {
				String checked = ChecksumCodec.addChecksum(value);
				Settings.System.putString(context.getContentResolver(), key,checked);
			} catch(Throwable t) {
				// noting
			}
		}
	}
}
