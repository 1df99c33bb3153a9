/*
 * Builds toasts on the context that PluginHelper.getHostContext returns for the caller's context.
 */
package com.sohu.android.plugin.widget;

import android.content.Context;
import android.widget.Toast;

import com.sohu.android.plugin.helper.PluginHelper;

public class PluginToast {
    public static Toast makeText(Context context, int resId, int duration) {
        // The text is looked up through the caller's context, so resId must exist in that
        // context's resources.
        return Toast.makeText(PluginHelper.getHostContext(context), context.getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(PluginHelper.getHostContext(context), text, duration);
    }
}
