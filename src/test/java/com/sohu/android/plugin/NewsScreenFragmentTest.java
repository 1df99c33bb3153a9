/*
 * Hosts NewsSDKScreenFragment in a Robolectric FragmentActivity and checks what it shows: a
 * message label first, then the plugin's fragment added under the same activity. The half-screen
 * variant receives a theme map and sends state intents that NewsReceiver records. An absent plugin
 * must end in the failure text, tried once without an update server and once with a StubServer
 * that lacks the plugin.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.news.mp.newssdk.NewsSDKScreenFragment;
import com.sohu.newsclient.lite.api.R;
import com.sohu.newsclient.lite.app.NewsReceiver;
import com.sohu.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NewsScreenFragmentTest extends PluginTestSupport {
    NewsSDKScreenFragment show(NewsSDKScreenFragment fragment) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // executePendingTransactions runs the commit at once, so the fragment's view exists when
        // show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    static String shown(NewsSDKScreenFragment fragment) {
        ViewGroup root = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0); // inside the support library's wrapper
        // The plugin fragment's first child is a TextView whose text tells which fragment was
        // shown.
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void screenFragmentShowsLoadingThenThePluginsFragment() throws Exception {
        NewsSDKScreenFragment fragment = show(NewsSDKScreenFragment.instantiateScreenFragment(app));
        assertTrue(fragment.getView().findViewById(R.id.sohu_message_label) != null);
        // The plugin fragment arrives later than the view, so the test polls for it.
        waitFor(() -> fragment.getPluginFragment() != null);
        assertTrue(shown(fragment).startsWith("NewsTabFragment"));
        // The plugin fragment is attached to the host's own activity, not to one of its own.
        assertSame(fragment.getActivity(), fragment.getPluginFragment().getActivity());
        assertTrue(fragment.getPluginFragment().isAdded());
    }

    @Test
    public void halfScreenFragmentSeesItsThemeMapAndTheStateIntents() throws Exception {
        HashMap<String, String> theme = new HashMap<String, String>();
        theme.put("color", "red");
        NewsSDKScreenFragment fragment = show(NewsSDKScreenFragment.instantiateHalfScreenFragment(app, theme));
        waitFor(() -> fragment.getPluginFragment() != null);
        // The half-screen plugin fragment prints its theme map, so the map passed in arrives with
        // its entry intact.
        assertEquals("HalfscreenFragment {color=red}", shown(fragment));
        // NewsReceiver's static fields are reset to null so the wait below sees only values set by
        // the two calls that follow.
        NewsReceiver.panelState = null;
        NewsReceiver.channelsVisible = null;
        // Passing true must produce the panel state expanded, and channels set to false must
        // arrive as Boolean.FALSE.
        fragment.sendStateIntent(true, theme);
        fragment.setChannelsVisible(false);
        waitFor(() -> NewsReceiver.panelState != null && NewsReceiver.channelsVisible != null);
        assertEquals("expanded", NewsReceiver.panelState);
        assertEquals(Boolean.FALSE, NewsReceiver.channelsVisible);
    }

    @Test
    public void absentPluginEndsInTheFailureTextWithAndWithoutTheUpdateServer() throws Exception {
        assertEquals("加载失败", messageOfAnAbsentPlugin());
        // The server is rooted at the server folder under the plugins.dir system property.
        StubServer server = new StubServer(new File(System.getProperty("plugins.dir"), "server"), true);
        try {
            assertEquals("加载失败", messageOfAnAbsentPlugin()); // the server has no such plugin: state 8
        } finally {
            server.stop();
        }
    }

    String messageOfAnAbsentPlugin() throws Exception {
        NewsSDKScreenFragment fragment = new NewsSDKScreenFragment();
        // newPluginBundle names a plugin and a fragment class that do not exist, with no theme.
        fragment.setArguments(NewsSDKScreenFragment.newPluginBundle("com.sohu.absent", "x.Fragment", null));
        TextView message = (TextView) show(fragment).getView().findViewById(R.id.sohu_message_label);
        // Right after show the label holds the loading text, and the wait ends as soon as any
        // other text replaces it.
        assertEquals("加载中…", message.getText().toString());
        waitFor(() -> !"加载中…".equals(message.getText().toString()));
        return message.getText().toString();
    }
}
