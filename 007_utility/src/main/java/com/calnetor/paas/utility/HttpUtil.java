/*
 * Offers one static helper that maps a string to a string.
 */
package com.calnetor.paas.utility;

public class HttpUtil {

    public static String HtmlEncode(String code) {
        return null;
    }

}
