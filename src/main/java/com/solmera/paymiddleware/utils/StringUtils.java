/*
 * Static helpers for string hashing, input validation and optional logging.
 */
package com.solmera.paymiddleware.utils;

import android.util.Log;

import java.security.MessageDigest;

/**
 * 字符串工具类
 * @ClassName StringUtils
 */
public class StringUtils {

    private StringUtils() {
        // ignore
    }

    /**
     * 小写十六进制md5, null按空串计算
     */
    public static String md5(String text) {
        try {
            // A null text is hashed as an empty string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte is masked to 0..255 and written as two lowercase hex digits,
                // giving 32 characters; for example, byte -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 字母数字下划线组成
     */
    public static boolean isLegalString(String text) {
        // matches requires the whole string to fit the pattern, so an empty string fails, "ab_1"
        // passes and "ab-1" fails.
        return text != null && text.matches("[A-Za-z0-9_]+");
    }

    /**
     * 11位数字
     */
    public static boolean isPhoneNumber(String text) {
        // Exactly eleven digits with no sign or spaces, so "13800000000" passes and
        // "+8613800000000" fails.
        return text != null && text.matches("\\d{11}");
    }

    public static void printLog(boolean show, String tag, String text) {
        if (show) {
            Log.i(tag, text);
        }
    }
}
