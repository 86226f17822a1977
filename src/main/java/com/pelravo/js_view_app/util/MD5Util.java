/*
 * Computes the MD5 digest of a string's UTF-8 bytes and formats it as lowercase hex.
 */
package com.pelravo.js_view_app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * 字符串的 md5（32 位小写十六进制）
     */
    public static String getStringMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a signed byte into 0–255 so it prints as two digits,
                // e.g. -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returned only when the platform has no MD5 provider.
            return "";
        }
    }
}
