/*
 * Routes calls for plugin activities and services through proxy components in the host. Every
 * start, start-for-result and bind overload ends in createProxyIntent, which wraps the plugin's
 * intent inside a new intent aimed at a proxy class. The proxy is ProxyActivity or ProxyService
 * unless another class or class name is given. The new intent is then passed to the Context,
 * Activity or Fragment method of the same kind. Binding and unbinding go through
 * PluginServiceProxy rather than straight to the framework.
 */
package com.sohu.android.plugin.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.Fragment;

import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.internal.PluginServiceProxy;

/**
 * Use to access plugin.
 * Include start, bind activity/service.
 */
public class PluginHostHelper {
    /**
     * Seeded with the current time when the class loads, then raised by one for each proxy intent,
     * giving each action a different suffix.
     */
    private static long actionSequence = 0L;

    static {
        actionSequence = System.currentTimeMillis();
    }

    public static boolean bindPluginService(Context context, Class cls, String pkgName, Intent proxyIntent, ServiceConnection listener, int flags) {
        // The Class overloads use the class's full name as the proxy component.
        return bindPluginService(context, cls.getName(), pkgName, proxyIntent, listener, flags);
    }

    public static boolean bindPluginService(Context context, String pkgName, Intent proxyIntent, ServiceConnection listener, int flags) {
        return bindPluginService(context, ProxyService.class, pkgName, proxyIntent, listener, flags);
    }

    /**
     * Bind plugin service.
     */
    public static boolean bindPluginService(Context context, String proxyName, String pkgName, Intent proxyIntent, ServiceConnection listener, int flags) {
        // The boolean returned comes from PluginServiceProxy.bindConnection, not from
        // Context.bindService.
        Intent newIntent = createProxyIntent(context, proxyName, pkgName, proxyIntent);
        return PluginServiceProxy.getInstance(context).bindConnection(newIntent, listener, flags);
    }

    public static Intent createProxyIntent(Context context, String pkgName, Intent proxyIntent) {
        return createProxyIntent(context, ProxyActivity.class.getName(), pkgName, proxyIntent);
    }

    public static Intent createProxyIntent(Context context, String proxyName, String pkgName, Intent proxyIntent) {
        Intent intent = new Intent();
        // setClassName takes the package from this context, so the proxy component must live in
        // the caller's own package.
        intent.setClassName(context, proxyName);
        intent.putExtra("pluginName", pkgName);
        intent.putExtra("pluginIntent", proxyIntent);
        // With package com.example.plugin, target class com.example.plugin.MainActivity and a
        // counter at 1000, the action becomes
        // steamerhost:com.example.plugin/com.example.plugin.MainActivity#1001; an intent with no
        // component gives an empty class part.
        ComponentName component = proxyIntent.getComponent();
        String componentStr;
        if (component != null) {
            componentStr = component.getClassName();
        } else {
            componentStr = "";
        }
        // Changes the caller's own intent, pinning it to the plugin package.
        proxyIntent.setPackage(pkgName);
        // A unique action keeps each proxy intent distinct
        intent.setAction("steamerhost:" + pkgName + '/' + componentStr + '#' + (++actionSequence));
        // Copies the plugin intent's flags, except single-top, clear-top and reorder-to-front, which
        // never reach the proxy intent.
        intent.addFlags(proxyIntent.getFlags()
                & ~(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return intent;
    }

    public static void startPluginActivity(Context context, Class cls, String pkgName, Intent proxyIntent) {
        startPluginActivity(context, cls.getName(), pkgName, proxyIntent);
    }

    /**
     * Defaults to ProxyActivity as the proxy.
     */
    public static void startPluginActivity(Context context, String pkgName, Intent proxyIntent) {
        startPluginActivity(context, ProxyActivity.class, pkgName, proxyIntent);
    }

    /**
     * Start a plugin activity.
     */
    public static void startPluginActivity(Context context, String proxyName, String pkgName, Intent proxyIntent) {
        // When the context is not an activity, Android requires FLAG_ACTIVITY_NEW_TASK, which here
        // can only come from the plugin intent's copied flags.
        context.startActivity(createProxyIntent(context, proxyName, pkgName, proxyIntent));
    }

    public static void startPluginActivity(Fragment fragment, Class cls, String pkgName, Intent proxyIntent) {
        startPluginActivity(fragment, cls.getName(), pkgName, proxyIntent);
    }

    public static void startPluginActivity(Fragment fragment, String pkgName, Intent proxyIntent) {
        startPluginActivity(fragment, ProxyActivity.class, pkgName, proxyIntent);
    }

    public static void startPluginActivity(Fragment fragment, String proxyName, String pkgName, Intent proxyIntent) {
        // The fragment's activity supplies the package for the proxy, so the fragment must be
        // attached when this runs.
        fragment.startActivity(createProxyIntent(fragment.getActivity(), proxyName, pkgName, proxyIntent));
    }

    public static void startPluginActivityForResult(Activity activity, Class cls, String pkgName, Intent proxyIntent, int code) {
        startPluginActivityForResult(activity, cls.getName(), pkgName, proxyIntent, code);
    }

    public static void startPluginActivityForResult(Activity activity, String pkgName, Intent proxyIntent, int code) {
        startPluginActivityForResult(activity, ProxyActivity.class, pkgName, proxyIntent, code);
    }

    public static void startPluginActivityForResult(Activity activity, String proxyName, String pkgName, Intent proxyIntent, int code) {
        // The request code is passed through unchanged, so the result reaches this activity's
        // onActivityResult under the same code.
        activity.startActivityForResult(createProxyIntent(activity, proxyName, pkgName, proxyIntent), code);
    }

    public static void startPluginActivityForResult(Fragment fragment, Class cls, String pkgName, Intent proxyIntent, int code) {
        startPluginActivityForResult(fragment, cls.getName(), pkgName, proxyIntent, code);
    }

    public static void startPluginActivityForResult(Fragment fragment, String pkgName, Intent proxyIntent, int code) {
        startPluginActivityForResult(fragment, ProxyActivity.class, pkgName, proxyIntent, code);
    }

    public static void startPluginActivityForResult(Fragment fragment, String proxyName, String pkgName, Intent proxyIntent, int code) {
        // The fragment must be attached, and the result is delivered to the fragment under the
        // given code.
        fragment.startActivityForResult(createProxyIntent(fragment.getActivity(), proxyName, pkgName, proxyIntent), code);
    }

    public static void startPluginService(Context context, Class cls, String pkgName, Intent proxyIntent) {
        startPluginService(context, cls.getName(), pkgName, proxyIntent);
    }

    /**
     * Defaults to ProxyService as the proxy.
     */
    public static void startPluginService(Context context, String pkgName, Intent proxyIntent) {
        startPluginService(context, ProxyService.class, pkgName, proxyIntent);
    }

    public static void startPluginService(Context context, String proxyName, String pkgName, Intent proxyIntent) {
        context.startService(createProxyIntent(context, proxyName, pkgName, proxyIntent));
    }

    public static void unbindPluginService(Context context, ServiceConnection listener) {
        PluginServiceProxy.getInstance(context).unbindConnection(listener);
    }
}
