/*
 * Classifies the active network from a ConnectivityManager as a small code, splitting mobile links
 * by radio generation.
 */
package com.sohu.android.plugin.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtils {
    /**
     * 0 no network, 1 wifi (or any other non-mobile link), 2 mobile 2g, 3 mobile 3g, 4 mobile 4g.
     */
    public static int getNetWorkType(ConnectivityManager cm) {
        // A null manager or no active network counts as no network, code 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        // Subtypes not listed, such as UMTS or HSPA, fall to the default, so any other mobile
        // subtype is reported as 3g.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 3;
        }
    }
}
