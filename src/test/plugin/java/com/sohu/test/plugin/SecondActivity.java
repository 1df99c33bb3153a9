/*
 * Counts each onNewIntent delivery in the public newIntents field for tests to read.
 */
package com.sohu.test.plugin;

import android.content.Intent;

import com.sohu.android.plugin.app.PluginActivity;

public class SecondActivity extends PluginActivity {
    public int newIntents;

    @Override
    protected void onNewIntent(Intent intent) {
        newIntents++;
    }
}
