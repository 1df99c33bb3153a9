package com.sohu.newsclient.crash.report;

import android.content.Context;

/**
 * STAND-IN for the native crash library, which can't be had here. It only records the path where
 * native crash reports are to be written; no native handler is installed.
 */
public class NativeCrashInit {
    public static String crashFilePath;

    public static void init(Context context, String filePath) {
        crashFilePath = filePath;
    }
}
