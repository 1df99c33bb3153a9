/*
 * MD5 digests of strings, taken over their UTF-8 bytes, and of files, given as 32 lowercase hex
 * digits; hexdigest32 turns any exception into an empty string.
 */
package com.sohu.android.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    public static String MD5(String text) throws Exception {
        if (text == null) {
            return null;
        }
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8")));
    }

    public static String MD5File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8192-byte chunks until the stream reports its end, so an empty file gives
            // the digest of no bytes.
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    /**
     * The 32-digit md5 of the text, or "" when it can't be computed.
     */
    public static String hexdigest32(String text) {
        try {
            // A null text yields null here, not the empty string.
            return MD5(text);
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps each byte in 0..255, so byte -1 prints as "ff", and %02x
            // pads 10 to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
