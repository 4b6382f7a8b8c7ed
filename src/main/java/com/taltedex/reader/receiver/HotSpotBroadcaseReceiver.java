/*
 * Turns the system hotspot state broadcast into one callback: subclasses implement
 * onHotSpotEnabled, which runs only when the reported new state equals the enabled value.
 */
package com.taltedex.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听热点状态（android.net.wifi.WIFI_AP_STATE_CHANGED），热点打开时回调 onHotSpotEnabled。
 */
public abstract class HotSpotBroadcaseReceiver extends BroadcastReceiver {

    /**
     * WifiManager.WIFI_AP_STATE_ENABLED，附在 "wifi_state" 里
     */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the "wifi_state" extra reads as 0, which never matches, so it is
        // ignored.
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())
                && intent.getIntExtra("wifi_state", 0) == WIFI_AP_STATE_ENABLED) {
            onHotSpotEnabled();
        }
    }

    public abstract void onHotSpotEnabled();
}
