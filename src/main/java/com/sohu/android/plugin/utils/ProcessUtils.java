/*
 * Records the current process name and the package name once through init, so later calls can tell
 * whether the code runs in the app's main process.
 */
package com.sohu.android.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessUtils {
    private static String processName;
    private static String packageName;

    public static void init(Context context) {
        packageName = context.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // Matches this process by pid; if the list lacks it, the application's declared
                // process name is used instead.
                if (info.pid == Process.myPid()) {
                    processName = info.processName;
                }
            }
        }
        if (processName == null) {
            processName = context.getApplicationInfo().processName;
        }
    }

    public static String getProcessName() {
        return processName;
    }

    public static boolean isMainProcess() {
        // Before init the name is null, which counts as the main process.
        return processName == null || processName.equals(packageName);
    }
}
