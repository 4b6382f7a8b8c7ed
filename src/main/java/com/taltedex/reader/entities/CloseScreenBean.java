/*
 * Turns a saved screen-off option code into a display label and a timeout in milliseconds. Both
 * methods switch over the same four codes, so a new option needs a case in each.
 */
package com.taltedex.reader.entities;

public class CloseScreenBean {
    public static final String CLOSE_SCREEN_ONE = "default";
    public static final String CLOSE_SCREEN_TWO = "10";
    public static final String CLOSE_SCREEN_THREE = "15";
    public static final String CLOSE_SCREEN_FOUR = "20";

    public static String getCloseScreenName(String close) {
        String name = "";
        // close must be non-null, since switching on a null String throws NullPointerException;
        // unknown codes take the default branch.
        switch (close) {
            case CloseScreenBean.CLOSE_SCREEN_TWO:
                name = "10分钟";
                break;
            case CloseScreenBean.CLOSE_SCREEN_THREE:
                name = "15分钟";
                break;
            case CloseScreenBean.CLOSE_SCREEN_FOUR:
                name = "20分钟";
                break;
            case CloseScreenBean.CLOSE_SCREEN_ONE:
            default:
                name = "系统时间";
                break;
        }
        return name;
    }

    public static long getCloseScreenTime(String close) {
        long time = 0;
        switch (close) {
            case CloseScreenBean.CLOSE_SCREEN_TWO:
                // Minutes × 60000: 10 gives 600000, 15 gives 900000 and 20 gives 1200000.
                time = 600000L;
                break;
            case CloseScreenBean.CLOSE_SCREEN_THREE:
                time = 900000L;
                break;
            case CloseScreenBean.CLOSE_SCREEN_FOUR:
                time = 1200000L;
                break;
            case CloseScreenBean.CLOSE_SCREEN_ONE:
            default:
                // The default code and every unrecognized code return 0.
                time = 0L;
                break;
        }
        return time;
    }
}
