/*
 * The two answers a dialog reports back: accept or decline.
 */
package com.sohu.android.plugin.widget;

public interface DialogResult {
    void ok();

    void cancel();
}
