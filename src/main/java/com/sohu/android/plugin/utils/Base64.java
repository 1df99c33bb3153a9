/*
 * Standard Base64 through Android's encoder, with no line breaks added.
 */
package com.sohu.android.plugin.utils;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
