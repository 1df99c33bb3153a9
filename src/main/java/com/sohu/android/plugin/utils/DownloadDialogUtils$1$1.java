package com.sohu.android.plugin.utils;

import com.sohu.android.plugin.widget.DialogResult;

/**
 * Dialog callback that hands the user's choice back through the shared result holder.
 */
class DownloadDialogUtils$1$1
        implements
            DialogResult
{
    
    final DownloadDialogUtils$1 dialogTask;
    
    @Override
    public void cancel()
    {
        // The result is written and waiters are notified under the holder's lock, so a thread
        // waiting on it wakes with the result already set.
        synchronized (dialogTask.resultHolder)
        {
            dialogTask.resultHolder.result = false;
            dialogTask.resultHolder.notifyAll();            
        }
    }
    
    @Override
    public void ok()
    {
        synchronized (dialogTask.resultHolder)
        {
            dialogTask.resultHolder.result = true;
            dialogTask.resultHolder.notifyAll();
        }
    }
    
    DownloadDialogUtils$1$1(final DownloadDialogUtils$1 dialogTask)
    {
        this.dialogTask = dialogTask;
    }
}
