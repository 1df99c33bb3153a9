/*
 * Shows a mobile-data download prompt on the main handler and makes the caller block until the
 * user answers. showDialogAlert posts a ShowDialogTask, then waits on a ResultHolder created for
 * that call. The task builds the message and gives the host's DialogFactory a DialogAnswer. The
 * answer's ok or cancel stores true or false in that holder and wakes the waiter. Because each
 * call gets its own holder, concurrent calls never see each other's answers.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.widget.DialogFactory;
import com.sohu.android.plugin.widget.DialogResult;

/**
 * Asks the user, through the host's dialog on the main thread, whether to download on a mobile
 * network. The calling (background) thread waits for the answer.
 */
public class DownloadDialogUtils {
    public static boolean showDialogAlert(Context context, long size, DialogFactory dialogFactory) {
        ResultHolder holder = new ResultHolder();
        // The task is posted while this thread holds the holder's lock, and DialogAnswer needs the
        // same lock to write its answer. The answer therefore can only land once wait has released
        // the lock, so even a very quick answer is not missed. The loop re-checks for null in case
        // wait returns before any answer is stored.
        synchronized (holder) {
            PluginHandlerThread.mainHandler().post(new ShowDialogTask(size, dialogFactory, context, holder));
            while (holder.result == null) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    // An interrupt while waiting returns false, the same result as cancel.
                    return false;
                }
            }
        }
        return holder.result;
    }

    static class ResultHolder {
        /**
         * A Boolean rather than a boolean, so null can mean no answer yet.
         */
        Boolean result;
    }

    static final class ShowDialogTask implements Runnable {

        final long size;
        final DialogFactory dialogFactory;
        final Context context;
        final DownloadDialogUtils.ResultHolder resultHolder;

        @Override
        public final void run() {
            StringBuilder builder = new StringBuilder("加载内容扩展包享受更多咨询服务");
            if(size > 0) {
                String sizeText= "0kb";
                // For size 1572864, 1572864/1048576 = 1.5 gives "1.50M". For 2048, 2048/1024 = 2
                // gives "2.00K". When size is zero or negative, the size text is left out of the
                // message.
                if( size >= 1024 * 1024 )
                    sizeText=String.format("%.2fM",(float)size/(1024*1024));
                else if( size > 0 )
                    sizeText=String.format("%.2fK",(float)size/1024);
                builder.append( "," ).append( "扩展包大小" ).append( sizeText );
            }
            builder.append(".移动网络下加载会产生额外流量,是否继续?");
            // The title is null. DialogAnswer sends the host's ok or cancel back to this task's
            // resultHolder.
            dialogFactory.showDialog(context, null,builder.toString(), "继续下载", "取消",
                    new DialogAnswer(this));
        }

        ShowDialogTask(final long size, final DialogFactory dialogFactory, final Context context,
                final DownloadDialogUtils.ResultHolder resultHolder) {
            this.size = size;
            this.dialogFactory = dialogFactory;
            this.context = context;
            this.resultHolder = resultHolder;
        }
    }

    static class DialogAnswer implements DialogResult {

        final ShowDialogTask dialogTask;

        @Override
        public void cancel() {
            // This is the monitor showDialogAlert waits on, and notifyAll wakes it so it returns
            // the stored value.
            synchronized (dialogTask.resultHolder) {
                dialogTask.resultHolder.result = false;
                dialogTask.resultHolder.notifyAll();
            }
        }

        @Override
        public void ok() {
            synchronized (dialogTask.resultHolder) {
                dialogTask.resultHolder.result = true;
                dialogTask.resultHolder.notifyAll();
            }
        }

        DialogAnswer(final ShowDialogTask dialogTask) {
            this.dialogTask = dialogTask;
        }
    }
}
