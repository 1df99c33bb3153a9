/*
 * Each accessor creates its object on first call and returns that same object afterwards. All
 * three are synchronized on the class, so concurrent first callers still get a single thread and a
 * single handler.
 */
package com.sohu.android.plugin.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background thread for the framework's work, and handlers for it and the main thread.
 */
public class PluginHandlerThread {
    private static HandlerThread thread;
    private static Handler handler;
    private static Handler main;

    public static synchronized HandlerThread handlerThread() {
        if (thread == null) {
            thread = new HandlerThread("STeamerHandlerThread");
            thread.start();
        }
        return thread;
    }

    public static synchronized Handler defaultHandler() {
        if (handler == null) {
            // Goes through handlerThread(), so the thread is started before getLooper, which waits
            // until the looper exists.
            handler = new Handler(handlerThread().getLooper());
        }
        return handler;
    }

    public static synchronized Handler mainHandler() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }
}
