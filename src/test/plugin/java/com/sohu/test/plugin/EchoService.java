/*
 * Records each lifecycle call of the test plugin's service, in order, into the static calls list,
 * which the tests clear and then compare to an expected sequence.
 */
package com.sohu.test.plugin;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sohu.android.plugin.app.PluginService;

import java.util.ArrayList;
import java.util.List;

/** Test plugin's service: records its lifecycle calls. */
public class EchoService extends PluginService {
    public static final List<String> calls = new ArrayList<String>();
    /**
     * A single shared binder, so tests can check with assertSame that a bind delivered this
     * object.
     */
    public static final Binder BINDER = new Binder();

    @Override
    public void onCreate() {
        calls.add("create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        calls.add("start:" + intent.getStringExtra("msg"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        calls.add("bind");
        return BINDER;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        calls.add("unbind");
        // Returning true makes Android call onRebind, not onBind, on a later bind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        calls.add("rebind");
    }

    @Override
    public void onDestroy() {
        calls.add("destroy");
    }
}
