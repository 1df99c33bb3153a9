package com.sohu.android.plugin.app;

import android.app.Application;
import android.content.Context;

/**
 * Base of a plugin's Application; used as is when the plugin declares none.
 */
public class PluginApplication extends Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
