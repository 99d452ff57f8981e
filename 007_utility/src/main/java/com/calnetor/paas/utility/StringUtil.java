/*
 * String helpers shared by the platform: blank checks and the hex MD5 of a string.
 */
package com.calnetor.paas.utility;

public class StringUtil {

    /**
     * True for null, the empty string and strings of whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static String md5(String str) {
        return MD5.md5(str);
    }
}
