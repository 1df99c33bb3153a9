/*
 * Runs plugin activities inside ProxyActivity. An intent from PluginHostHelper, or one the host
 * started, is fed to a Robolectric ProxyActivity, and the test waits until the proxy holds its
 * PluginActivity. The tests cover showing the plugin layout, returning a result, starting a second
 * plugin activity and finishing it, and single-top and clear-top launches among proxies. They also
 * cover an absent plugin that makes the proxy finish, and the news launcher intent.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.android.plugin.app.BaseProxyActivity;
import com.sohu.android.plugin.app.PluginActivity;
import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.news.mp.newssdk.SohuNewsAssistant;
import com.sohu.test.plugin.SecondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    BaseProxyActivity launch(Intent proxyIntent) throws Exception {
        // setup alone does not attach the plugin activity, so launch polls until getPluginActivity
        // is non-null.
        final BaseProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
        waitFor(() -> proxy.getPluginActivity() != null);
        return proxy;
    }

    static String shownText(Activity proxy) {
        // The first child of the content frame is the TextView that the plugin's layout puts
        // there.
        return ((TextView) ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void hostStartsPluginActivityWhichShowsItsLayoutAndGivesItsResult() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        PluginHostHelper.startPluginActivity(host, PLUGIN, new Intent().setClassName(PLUGIN, "com.sohu.test.plugin.MainActivity"));
        // The intent the host started is taken from its shadow and opened in a proxy, as the
        // system would open it.
        assertEquals("Test plugin", shownText(launch(shadowOf(host).getNextStartedActivity())));

        // Given a result extra, MainActivity finishes straight away, and its proxy carries back
        // result code 7 and the answer extra.
        PluginHostHelper.startPluginActivityForResult(host, PLUGIN,
                new Intent().setClassName(PLUGIN, "com.sohu.test.plugin.MainActivity").putExtra("result", "42"), 5);
        BaseProxyActivity proxy = launch(shadowOf(host).getNextStartedActivityForResult().intent);
        assertTrue(proxy.isFinishing());
        assertEquals(7, shadowOf(proxy).getResultCode());
        assertEquals("42", shadowOf(proxy).getResultIntent().getStringExtra("answer"));
    }

    @Test
    public void pluginActivityStartsAnotherAndFinishReturns() throws Exception {
        BaseProxyActivity first = launch(PluginHostHelper.createProxyIntent(app, PLUGIN, new Intent().setClassName(PLUGIN, "com.sohu.test.plugin.MainActivity")));
        PluginActivity main = first.getPluginActivity();
        // A plugin activity starts another one by its class, and the proxy records that as its
        // next started activity.
        main.startActivity(new Intent(main, SecondActivity.class), new Bundle());
        BaseProxyActivity second = launch(shadowOf(first).getNextStartedActivity());
        assertTrue(second.getPluginActivity() instanceof SecondActivity);
        // Finishing the plugin activity finishes only its own proxy, and the first proxy keeps
        // running.
        second.getPluginActivity().finish();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void singleTopReusesTheTopAndClearTopFinishesWhatIsAbove() throws Exception {
        BaseProxyActivity first = launch(PluginHostHelper.createProxyIntent(app, PLUGIN, new Intent().setClassName(PLUGIN, "com.sohu.test.plugin.MainActivity")));
        BaseProxyActivity second = launch(PluginHostHelper.createProxyIntent(app, PLUGIN, new Intent().setClassName(PLUGIN, SecondActivity.class.getName())));
        SecondActivity top = (SecondActivity) second.getPluginActivity();

        // With SecondActivity on top, SINGLE_TOP moves that same instance into the new proxy and
        // delivers one new intent. The proxy that held it before finishes.
        BaseProxyActivity again = launch(PluginHostHelper.createProxyIntent(app, PLUGIN,
                new Intent().setClassName(PLUGIN, SecondActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        assertSame(top, again.getPluginActivity());
        assertEquals(1, top.newIntents);
        assertTrue(second.isFinishing());

        // CLEAR_TOP for MainActivity finishes the proxy above it, and the result holds an activity
        // other than the SecondActivity that was cleared.
        BaseProxyActivity cleared = launch(PluginHostHelper.createProxyIntent(app, PLUGIN,
                new Intent().setClassName(PLUGIN, "com.sohu.test.plugin.MainActivity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        assertTrue(again.isFinishing());
        assertNotSame(top, cleared.getPluginActivity());
    }

    @Test
    public void proxyOfAPluginThatCantBeHadFinishes() throws Exception {
        // A proxy for a plugin that cannot be loaded finishes itself, and the wait ends once
        // isFinishing turns true.
        BaseProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class,
                PluginHostHelper.createProxyIntent(app, "com.sohu.absent", new Intent())).setup().get();
        waitFor(proxy::isFinishing);
    }

    @Test
    public void launcherIntentOpensTheNewsPluginsLauncherActivity() throws Exception {
        // The launcher intent alone is enough to open a proxy showing the news plugin's launcher
        // text.
        assertEquals("News (stand-in plugin)", shownText(launch(SohuNewsAssistant.getNewsSDKLauncherIntent(app))));
    }
}
