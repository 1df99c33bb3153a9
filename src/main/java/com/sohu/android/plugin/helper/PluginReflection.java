/*
 * Reaches private framework fields by reflection. The static block looks each field up once and
 * makes it accessible, and a lookup that fails leaves that field null. getActivityInfo and
 * setLoadedApk catch every failure, so a missing field gives a printed stack trace or a null
 * result. setInflaterContext rethrows a failure to set a field it did find.
 */
package com.sohu.android.plugin.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Window;

import com.sohu.android.plugin.app.PluginApplication;

import java.lang.reflect.Field;

/**
 * Reflection utils for plugin.
 * Get/Set hidden framework fields.
 */
public class PluginReflection {
    private static Field activityInfoField;
    private static Field windowContext;
    private static Field inflaterContext;
    private static Field loadedApk;
    /**
     * Every field declared directly on Activity, captured at class load.
     */
    private static Field[] activityFields;

    static {
        try {
            windowContext = Window.class.getDeclaredField("mContext");
            windowContext.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            inflaterContext = LayoutInflater.class.getDeclaredField("mContext");
            inflaterContext.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoField.setAccessible(true);
        } catch (Exception ex) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // mLoadedApk is declared on Application, so it can only be read from Application
                // instances.
                loadedApk = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
                loadedApk.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activityFields = Activity.class.getDeclaredFields();
    }


    public static ActivityInfo getActivityInfo(Activity activity) {
        try {
            // Returns null when the field was not found, because the resulting
            // NullPointerException is caught here.
            return (ActivityInfo) PluginReflection.activityInfoField.get(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setLoadedApk(Context hostContext, PluginApplication application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // The host context must itself be an Application for this read to work; otherwise
                // the error is printed and the plugin application stays unchanged.
                loadedApk.set(application, PluginReflection.loadedApk.get(hostContext));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setInflaterContext(LayoutInflater inflater, Context context) {
        try {
            inflaterContext.set(inflater, context);
        } catch (Exception e) {
            // A failure caused by the field lookup having failed is ignored, but a failure to set
            // a field that was found is rethrown unchecked.
            if (inflaterContext != null) {
                throw new RuntimeException(e);
            }
        }
    }
}
