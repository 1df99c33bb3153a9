package com.sohu.newsclient.lite.app;

import android.os.Bundle;
import android.widget.TextView;

import com.sohu.android.plugin.app.PluginActivity;

/** STAND-IN for the news plugin's launcher activity: shows the title from the plugin's strings. */
public class LauncherActivity extends PluginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TextView title = new TextView(this);
        title.setText(getResources().getIdentifier("news_title", "string", "com.sohu.newsclient.lite.channel"));
        setContentView(title);
    }
}
