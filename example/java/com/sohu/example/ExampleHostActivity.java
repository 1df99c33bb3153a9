package com.sohu.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.news.mp.newssdk.ILauncherCtl;
import com.sohu.news.mp.newssdk.INewsObject;
import com.sohu.news.mp.newssdk.IShareForNewsSDK;
import com.sohu.news.mp.newssdk.NewsSDKScreenFragment;
import com.sohu.news.mp.newssdk.SohuNewsAssistant;

/**
 * Example host: sets the crash reporter going, hands in its configuration and callbacks, then
 * shows the news screen fragment.
 */
public class ExampleHostActivity extends FragmentActivity {
    NewsSDKScreenFragment newsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApplicationInfo().nativeLibraryDir = getDir("lib", 0).getPath();
        CrashReporter.init(this, "example");
        STeamerConfiguration.getInstance().setChannelID("example-channel");
        SohuNewsAssistant.onApplicationStartForLauncherCtl(new ILauncherCtl() {
        });
        SohuNewsAssistant.onApplicationStartForNewsReceive(new INewsObject() {
        });
        SohuNewsAssistant.onApplicationStartForNewsShare(this, new IShareForNewsSDK() {
        });
        newsFragment = NewsSDKScreenFragment.instantiateScreenFragment(this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, newsFragment).commit();
    }
}
