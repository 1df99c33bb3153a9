package com.sohu.android.plugin.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.sohu.android.plugin.content.PluginThemedContext;
import com.sohu.android.plugin.internal.PluginActivityStack;

/**
 * Base of a plugin's activities. It runs inside a host proxy activity, which hands it its
 * lifecycle; its views, window, result and finish go back through that proxy.
 */
public class PluginActivity extends PluginThemedContext {
    private BaseProxyActivity proxy;
    private PluginActivityStack activityManager;
    private Intent intent;
    View contentView;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public BaseProxyActivity getProxy() {
        return proxy;
    }

    void setProxy(BaseProxyActivity proxy) {
        this.proxy = proxy;
    }

    public void setPluginActivityManager(PluginActivityStack manager) {
        this.activityManager = manager;
    }

    PluginActivityStack getPluginActivityManager() {
        return activityManager;
    }

    @Override
    public String getPackageName() {
        return getPluginLoader().getPluginInfo().pluginName;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public void setContentView(View view) {
        contentView = view;
        proxy.setContentView(view);
    }

    public View findViewById(int id) {
        return proxy.findViewById(id);
    }

    public Window getWindow() {
        return proxy.getWindow();
    }

    public void setTitle(CharSequence title) {
        proxy.setTitle(title);
    }

    public void setResult(int resultCode) {
        proxy.setResult(resultCode);
    }

    public void setResult(int resultCode, Intent data) {
        proxy.setResult(resultCode, data);
    }

    public void finish() {
        proxy.finish();
    }

    @Override
    public void startActivity(Intent intent) {
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startActivityForResult(intent, -1, options);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Intent proxyIntent = getPluginLoader().getProxyActivityIntent(intent);
        proxy.startActivityForResult(proxyIntent != null ? proxyIntent : intent, requestCode, options);
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    protected void onNewIntent(Intent intent) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
