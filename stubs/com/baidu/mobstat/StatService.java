/*
 * Each page or event call only writes a debug log line; nothing is sent.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * 替身：百度移动统计 SDK (com.baidu.mobstat.StatService) 的本地替代。
 * 不上报任何数据，只把页面和事件写到日志。
 */
public class StatService {

    private static final String TAG = "StatService";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        Log.d(TAG, "onEventStart " + eventId + " " + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Log.d(TAG, "onEventEnd " + eventId + " " + label);
    }
}
