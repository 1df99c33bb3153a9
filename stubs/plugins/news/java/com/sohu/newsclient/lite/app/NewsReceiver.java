package com.sohu.newsclient.lite.app;

import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;

/** STAND-IN for the news plugin's receiver: keeps the last push entity, click, panel state and channel visibility. */
public class NewsReceiver extends PluginBroadcastReceiver {
    public static String lastPushEntity;
    public static String lastClickEntity;
    public static String panelState;
    public static Boolean channelsVisible;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.sohu.push.action.MESSAGE_RECEIVED".equals(action)) {
            lastPushEntity = intent.getStringExtra("extra_push_entity");
        } else if ("com.sohu.push.action.NOTIFICATION_CLICK".equals(action)) {
            lastClickEntity = intent.getStringExtra("extra_push_entity");
        } else if ("com.sohu.newsclient.lite.CHANGE_STATE".equals(action)) {
            panelState = intent.getStringExtra("panelState");
        } else {
            channelsVisible = intent.getBooleanExtra("visible", true);
        }
    }
}
