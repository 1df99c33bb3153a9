package com.sohu.android.plugin.utils;

/**
 * Java side of libsteamer.so. exceptionCount counts failures of the native library, so callers
 * fall back once it has failed.
 */
public class JniUtils {
    public static int exceptionCount = 0;

    static {
        try {
            System.loadLibrary("steamer");
        } catch (Throwable e) {
            exceptionCount++;
        }
    }

    public static native String getApkRunningArc();
}
