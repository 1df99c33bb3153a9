package com.sohu.android.plugin.helper;

import android.content.Context;
import android.content.ContextWrapper;

import com.sohu.android.plugin.content.PluginContext;

public class PluginHelper {
    /**
     * Unwraps plugin contexts down to the host context they are built on.
     */
    public static Context getHostContext(Context context) {
        while (context instanceof PluginContext && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}
