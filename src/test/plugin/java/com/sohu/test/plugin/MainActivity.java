package com.sohu.test.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.sohu.android.plugin.app.PluginActivity;

/** Test plugin's launcher: shows its own layout; with extra "result" it answers and finishes. */
public class MainActivity extends PluginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(getResources().getIdentifier("main", "layout", "com.sohu.test.plugin"));
        if (getIntent().hasExtra("result")) {
            setResult(7, new Intent().putExtra("answer", getIntent().getStringExtra("result")));
            finish();
        }
    }
}
