/*
 * Static entry points for a host app working with the news plugin. Three callback objects are held
 * on one lazily created holder instance. Each onApplicationStart method stores one, and the
 * matching getter returns it, or null if it was never stored. The other methods only build
 * intents: a launcher intent aimed at ProxyActivity with the plugin name, and broadcasts that pass
 * a push entity or an article link to receivers of fixed actions.
 */
package com.sohu.news.mp.newssdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sohu.android.plugin.app.ProxyActivity;

public class SohuNewsAssistant {
    private static final String NEWSSDK_PLUGIN_NAME = "com.sohu.newsclient.lite.channel";
    private static final String TAG = "SohuNewsAssistant";
    /**
     * Created on first use by any getter or onApplicationStart method; its fields stay null until
     * set.
     */
    public static SohuNewsAssistant self;
    public ILauncherCtl mLauncherCtl;
    public INewsObject mNewsReceiver;
    public IShareForNewsSDK mNewsShare;

    public static ILauncherCtl getLauncherCtlInstance() {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        return self.mLauncherCtl;
    }

    public static IShareForNewsSDK getNews() {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        // Logs at error level on every call, including when the result is null.
        Log.e(TAG, "getNews。。。return。。。" + self.mNewsShare);
        return self.mNewsShare;
    }

    public static INewsObject getNewsReceiver() {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        return self.mNewsReceiver;
    }

    public static Intent getNewsSDKLauncherIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("pluginName", "com.sohu.newsclient.lite.channel");
        // The explicit target is ProxyActivity in the caller's package, and the plugin name
        // travels as the pluginName extra.
        intent.setClass(context, ProxyActivity.class);
        return intent;
    }

    public static void notifyMsgClickToNewsSDK(Context context, String pushEntity) {
        Intent broadIntent = new Intent("com.sohu.push.action.NOTIFICATION_CLICK");
        // setPackage limits delivery to receivers in the caller's own package; this method and
        // sendMsgToNewsSDK differ only in the action.
        broadIntent.setPackage(context.getPackageName());
        broadIntent.putExtra("pluginName", "com.sohu.newsclient.lite.channel");
        broadIntent.setData(Uri.parse("newspush://lite.newsclient.example"));
        broadIntent.putExtra("extra_push_entity", pushEntity);
        context.sendBroadcast(broadIntent);
    }

    public static void onApplicationStartForLauncherCtl(ILauncherCtl launcherCtl) {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        self.mLauncherCtl = launcherCtl;
    }

    public static void onApplicationStartForNewsReceive(INewsObject newsReceiver) {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        self.mNewsReceiver = newsReceiver;
    }

    public static void onApplicationStartForNewsShare(Context c, IShareForNewsSDK newsShare) {
        if (self == null) {
            self = new SohuNewsAssistant();
        }
        self.mNewsShare = newsShare;
    }

    public static void sendMsgToNewsSDK(Context context, String pushEntity) {
        Intent intent = new Intent("com.sohu.push.action.MESSAGE_RECEIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("pluginName", "com.sohu.newsclient.lite.channel");
        intent.setData(Uri.parse("newspush://lite.newsclient.example"));
        intent.putExtra("extra_push_entity", pushEntity);
        context.sendBroadcast(intent);
    }

    public static void showArticle(Context context, String url) {
        Intent intent = new Intent();
        // Unlike the push broadcasts, this one carries only the link extra, with no package,
        // plugin name or data URI.
        intent.setAction("com.sohu.push.action.THIRDPARTY_NEWS");
        intent.putExtra("link", url);
        context.sendBroadcast(intent);
    }
}
