/*
 * Null-safe string helpers: an emptiness check that does no trimming, and removal of leading and
 * trailing whitespace, including the ideographic space U+3000.
 */
package com.taltedex.reader.utils;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 去掉首尾的空白，包括全角空格和换行
     */
    public static String TextTrim(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
    }
}
