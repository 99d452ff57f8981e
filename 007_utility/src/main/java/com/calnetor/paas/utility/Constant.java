/*
 * Shared API result constants: the success message and code zero.
 */
package com.calnetor.paas.utility;

public class Constant {
    public static class API {
        public static final String SUCCESS_MESSAGE = "Success";
        public static final int SUCCESS_CODE = 0;
    }
}
