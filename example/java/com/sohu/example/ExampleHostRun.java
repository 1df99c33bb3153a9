package com.sohu.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.internal.UpgradeManager;
import com.sohu.news.mp.newssdk.SohuNewsAssistant;
import com.sohu.newsclient.lite.app.NewsReceiver;
import com.sohu.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the example host under Robolectric with the stand-in servers, and prints what a person
 * would see at each step. It checks nothing: it is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {
    static final String NEWS = "com.sohu.newsclient.lite.channel";

    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String text(ViewGroup group) {
        return group.getChildAt(0) instanceof TextView ? ((TextView) group.getChildAt(0)).getText().toString() : text((ViewGroup) group.getChildAt(0));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleHostActivity host = Robolectric.setupActivity(ExampleHostActivity.class);
        SHPluginMananger manager = SHPluginMananger.sharedInstance(host);
        System.out.println("1. plugins: " + manager.getAllPlugins());

        BaseProxyActivity launcher = Robolectric.buildActivity(ProxyActivity.class, SohuNewsAssistant.getNewsSDKLauncherIntent(host)).setup().get();
        until(() -> launcher.getPluginActivity() != null);
        System.out.println("2. news launcher shows: " + text((ViewGroup) launcher.findViewById(android.R.id.content)));

        until(() -> host.newsFragment.getPluginFragment() != null);
        System.out.println("3. news fragment shows: " + text((ViewGroup) host.newsFragment.getView()));

        SohuNewsAssistant.sendMsgToNewsSDK(host, "{\"title\":\"Hello from the example host\"}");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        new ProxyBroadcastReceiver().onReceive(app, sent.get(sent.size() - 1));
        until(() -> NewsReceiver.lastPushEntity != null);
        System.out.println("4. push entity the plugin received: " + NewsReceiver.lastPushEntity);

        StubServer server = new StubServer(new File(System.getProperty("plugins.dir"), "server"), true);
        try {
            List<Integer> states = new CopyOnWriteArrayList<Integer>();
            manager.loadPlugin("com.sohu.test.plugin").addPluginInitFromServerCallback(states::add);
            UpgradeManager.getInstance(host).checkPlugin("com.sohu.test.plugin");
            until(() -> states.contains(6) || states.contains(8) || states.contains(3) || states.contains(5) || states.contains(7));
            System.out.println("5. upgrade states of com.sohu.test.plugin: " + states + ", now at version "
                    + manager.loadPlugin("com.sohu.test.plugin").getCurrentVersion());
        } finally {
            server.stop();
        }
    }
}
