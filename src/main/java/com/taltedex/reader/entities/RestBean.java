/*
 * Turns a saved rest-reminder option into a label and a duration in milliseconds. Unlike
 * CloseScreenBean, an unrecognized code falls back to the 45-minute option rather than to 0; only
 * "close" yields 0.
 */
package com.taltedex.reader.entities;

public class RestBean {
    public static final String REST_ONE = "45";
    public static final String REST_TWO = "90";
    public static final String REST_THREE = "120";
    public static final String REST_FOUR = "close";

    public static String getRestName(String rest) {
        String name = "";
        // rest must be non-null, since switching on a null String throws NullPointerException.
        switch (rest) {
            case RestBean.REST_TWO:
                name = "90分钟";
                break;
            case RestBean.REST_THREE:
                name = "120分钟";
                break;
            case RestBean.REST_FOUR:
                name = "关闭";
                break;
            case RestBean.REST_ONE:
            default:
                name = "45分钟";
                break;
        }
        return name;
    }

    public static long getRestTime(String rest) {
        long time = 0;
        switch (rest) {
            case RestBean.REST_TWO:
                time = 5400000L;
                break;
            case RestBean.REST_THREE:
                time = 7200000L;
                break;
            case RestBean.REST_FOUR:
                time = 0L;
                break;
            case RestBean.REST_ONE:
            default:
                // 45 × 60000 = 2700000; the same rule gives 5400000 for 90 and 7200000 for 120.
                time = 2700000L;
                break;
        }
        return time;
    }
}
