package com.sohu.android.plugin.widget;

import android.content.Context;

/**
 * Host-supplied dialog. It must answer through result.ok() or result.cancel().
 */
public interface DialogFactory {
    void showDialog(Context context, String title, String message, String ok, String cancel, DialogResult result);
}
