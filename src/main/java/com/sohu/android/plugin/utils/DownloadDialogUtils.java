package com.sohu.android.plugin.utils;

import android.content.Context;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.widget.DialogFactory;

/**
 * Asks the user, through the host's dialog on the main thread, whether to download on a mobile
 * network. The calling (background) thread waits for the answer.
 */
public class DownloadDialogUtils {
    public static boolean showDialogAlert(Context context, long size, DialogFactory dialogFactory) {
        ResultHolder holder = new ResultHolder();
        synchronized (holder) {
            PluginHandlerThread.mainHandler().post(new DownloadDialogUtils$1(size, dialogFactory, context, holder));
            while (holder.result == null) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return holder.result;
    }

    static class ResultHolder {
        Boolean result;
    }
}
