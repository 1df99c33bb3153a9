/*
 * Checks that plugin services and receivers work through the host. Plugin services run inside the
 * host's ProxyService, and binds and stops go through the plugin's PluginContext. Service tests
 * clear EchoService.calls first, then compare the exact order of lifecycle calls it recorded.
 * Where Robolectric won't route a bind or broadcast by itself, the test does that step by hand,
 * through bind() or a direct ProxyBroadcastReceiver call. Each wait runs the main looper through
 * waitFor.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.helper.PluginHostHelper;
import com.sohu.news.mp.newssdk.SohuNewsAssistant;
import com.sohu.newsclient.lite.app.NewsReceiver;
import com.sohu.test.plugin.EchoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceAndReceiverTest extends PluginTestSupport {
    static final String PLUGIN = "com.sohu.test.plugin";

    @Test
    public void startedServiceGetsTheExtrasAndStopDestroysIt() throws Exception {
        EchoService.calls.clear();
        PluginHostHelper.startPluginService(app, PLUGIN, new Intent().setClassName(PLUGIN, EchoService.class.getName()).putExtra("msg", "hi"));
        // Robolectric only records the service start that startPluginService asked of the host, so
        // the test builds ProxyService with that intent and runs onCreate and onStartCommand
        // (flags 0, start id 1) itself.
        Robolectric.buildService(ProxyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> EchoService.calls.contains("start:hi"));
        assertEquals("create", EchoService.calls.get(0));
        Context pluginContext = initPlugin(PLUGIN).getPluginBaseContext();
        // Stopping goes through the plugin context, not the host, and the test expects it to reach
        // the plugin's onDestroy.
        pluginContext.stopService(new Intent().setClassName(PLUGIN, EchoService.class.getName()));
        waitFor(() -> EchoService.calls.contains("destroy"));
    }

    @Test
    public void implicitIntentBindsThePluginServiceAndUnbindCallsOnUnbind() throws Exception {
        EchoService.calls.clear();
        Context pluginContext = initPlugin(PLUGIN).getPluginBaseContext();
        // An action-only intent with no class name: the test expects the plugin context to resolve
        // it to EchoService.
        ServiceConnection connection = bind(pluginContext, Robolectric.setupService(ProxyService.class), new Intent("com.sohu.test.ECHO"));
        pluginContext.unbindService(connection);
        waitFor(() -> EchoService.calls.contains("destroy"));
        // The service was never started, so the last unbind alone ends it: there is no start
        // entry, and destroy follows unbind.
        assertEquals(List.of("create", "bind", "unbind", "destroy"), EchoService.calls);
    }

    @Test
    public void onlyTheLastUnbindCountsAndAStartedServiceRebindsUntilStopped() throws Exception {
        EchoService.calls.clear();
        Intent echo = new Intent().setClassName(PLUGIN, EchoService.class.getName()).putExtra("msg", "hi");
        PluginHostHelper.startPluginService(app, PLUGIN, echo);
        ProxyService service = Robolectric.buildService(ProxyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor(() -> EchoService.calls.contains("start:hi"));
        Context pluginContext = initPlugin(PLUGIN).getPluginBaseContext();
        // Two connections to the same started service; the expected list below holds a single
        // "bind" for both.
        ServiceConnection first = bind(pluginContext, service, echo);
        ServiceConnection second = bind(pluginContext, service, echo);
        pluginContext.unbindService(first);
        // A condition that is already true only idles the main looper once, so queued unbind work
        // runs before the assert.
        waitFor(() -> true);
        assertEquals(List.of("create", "start:hi", "bind"), EchoService.calls);
        // With the last connection gone, "unbind" is recorded but no "destroy", since the service
        // was started and not yet stopped.
        pluginContext.unbindService(second);
        waitFor(() -> true);
        assertEquals(List.of("create", "start:hi", "bind", "unbind"), EchoService.calls);
        // EchoService.onUnbind returned true, so this new bind is expected to give "rebind", and
        // stopService while bound gives no destroy until the unbind below.
        first = bind(pluginContext, service, echo);
        pluginContext.stopService(echo);
        waitFor(() -> true);
        assertEquals(List.of("create", "start:hi", "bind", "unbind", "rebind"), EchoService.calls);
        pluginContext.unbindService(first);
        waitFor(() -> EchoService.calls.contains("destroy"));
        assertEquals(List.of("create", "start:hi", "bind", "unbind", "rebind", "unbind", "destroy"), EchoService.calls);
    }

    @Test
    public void realBindsUnbindThePluginServiceOnceAndCreateNothing() throws Exception {
        EchoService.calls.clear();
        // Set only for this test body; the finally clears it so later tests in the same JVM run
        // without it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            Intent echo = new Intent().setClassName(PLUGIN, EchoService.class.getName());
            IBinder[] one = new IBinder[1], two = new IBinder[1];
            ServiceConnection first = connection(one), second = connection(two);
            PluginHostHelper.bindPluginService(app, PLUGIN, echo, first, Context.BIND_AUTO_CREATE);
            // A copy of the same intent, so both binds target EchoService with equal intents but
            // separate connections.
            PluginHostHelper.bindPluginService(app, PLUGIN, new Intent(echo), second, Context.BIND_AUTO_CREATE);
            waitFor(() -> one[0] != null && two[0] != null);
            PluginHostHelper.unbindPluginService(app, first);
            PluginHostHelper.unbindPluginService(app, second);
            waitFor(() -> EchoService.calls.contains("destroy"));
            // Gives late callbacks time to arrive, then idles once more, so a second create or a
            // repeated unbind would show in the assert.
            Thread.sleep(300);
            waitFor(() -> true);
            assertEquals(List.of("create", "bind", "unbind", "destroy"), EchoService.calls);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Test
    public void realBindOfAnAbsentPluginLetsTheConnectionGoAndTheNextBindConnects() throws Exception {
        EchoService.calls.clear();
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            IBinder[] missing = new IBinder[1], echo = new IBinder[1];
            // No plugin of this name is installed; the test expects this connection to be unbound
            // rather than connected.
            PluginHostHelper.bindPluginService(app, "com.sohu.absent", new Intent().setClassName("com.sohu.absent", "com.sohu.absent.Svc"),
                    connection(missing), Context.BIND_AUTO_CREATE);
            // Robolectric lists each connection passed to unbindService, so a non-empty list shows
            // the failed bind was let go.
            waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
            PluginHostHelper.bindPluginService(app, PLUGIN, new Intent().setClassName(PLUGIN, EchoService.class.getName()),
                    connection(echo), Context.BIND_AUTO_CREATE);
            waitFor(() -> echo[0] != null);
            // The failed bind must neither connect its own connection nor keep the next bind from
            // reaching EchoService.
            assertNull(missing[0]);
            assertEquals(List.of("create", "bind"), EchoService.calls);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * Precondition: service is already created. The loader rewrites the plugin intent into a proxy
     * intent, and the binder ProxyService returns for it is registered with Robolectric for the
     * ProxyService component. The plugin context's bindService then connects with that binder. The
     * returned connection is the one to pass to unbindService later.
     */
    private ServiceConnection bind(Context pluginContext, ProxyService service, Intent intent) throws Exception {
        Intent proxyIntent = ((PluginContext) pluginContext).getPluginLoader().getProxyServiceIntent(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service.onBind(proxyIntent));
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = connection(bound);
        // bindService must report true, and the connection must then receive EchoService.BINDER
        // itself, so the proxy hands out the plugin's own binder.
        assertTrue(pluginContext.bindService(intent, connection, Context.BIND_AUTO_CREATE));
        waitFor(() -> bound[0] != null);
        assertSame(EchoService.BINDER, bound[0]);
        return connection;
    }

    /**
     * The one-slot array carries the binder out of the anonymous class; it stays null until
     * onServiceConnected, and onServiceDisconnected leaves it as it is.
     */
    static ServiceConnection connection(final IBinder[] bound) {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    @Test
    public void registeredPluginReceiverHearsBroadcastsUntilUnregistered() throws Exception {
        Context pluginContext = initPlugin(PLUGIN).getPluginBaseContext();
        // A copy-on-write list, so the receiver's add and waitFor's reads need no lock.
        final List<Context> heard = new CopyOnWriteArrayList<Context>();
        PluginBroadcastReceiver receiver = new PluginBroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(context);
            }
        };
        ((PluginContext) pluginContext).registerReceiver(receiver, new IntentFilter("com.sohu.test.PING"));
        app.sendBroadcast(new Intent("com.sohu.test.PING"));
        waitFor(() -> heard.size() == 1);
        // The receiver gets the plugin context itself, not the host application that sent the
        // broadcast.
        assertSame(pluginContext, heard.get(0));
        ((PluginContext) pluginContext).unregisterReceiver(receiver);
        app.sendBroadcast(new Intent("com.sohu.test.PING"));
        // Idles once so any delivery still queued would run; the count staying at 1 shows that
        // unregister took effect.
        waitFor(() -> true);
        assertEquals(1, heard.size());
    }

    @Test
    public void newsBroadcastsReachTheNewsPluginsReceiver() throws Exception {
        // Cleared first, so the wait below can only end on values set by this test's broadcasts.
        NewsReceiver.lastPushEntity = null;
        NewsReceiver.lastClickEntity = null;
        SohuNewsAssistant.sendMsgToNewsSDK(app, "{\"id\":1}");
        SohuNewsAssistant.notifyMsgClickToNewsSDK(app, "{\"id\":2}");
        // Robolectric doesn't match manifest filters with a data scheme: hand the sent broadcasts
        // to the host's manifest receiver as the system would
        List<Intent> pushes = shadowOf(app).getBroadcastIntents();
        // The two SDK calls must be the two latest broadcasts, push first and click second, and
        // each must be addressed to the host's package.
        for (Intent push : pushes.subList(pushes.size() - 2, pushes.size())) {
            assertEquals(app.getPackageName(), push.getPackage());
            new ProxyBroadcastReceiver().onReceive(app, push);
        }
        waitFor(() -> NewsReceiver.lastPushEntity != null && NewsReceiver.lastClickEntity != null);
        assertEquals("{\"id\":1}", NewsReceiver.lastPushEntity);
        assertEquals("{\"id\":2}", NewsReceiver.lastClickEntity);
        SohuNewsAssistant.showArticle(app, "http://news.example/a");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("http://news.example/a", last.getStringExtra("link"));
        // With no package set, the article broadcast is not limited to the host.
        assertNull(last.getPackage());
    }
}
