package com.sohu.android.plugin.utils;

public class IOUtils {
    /**
     * Closes anything closeable, such as a stream or an XmlResourceParser, ignoring null and errors.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
