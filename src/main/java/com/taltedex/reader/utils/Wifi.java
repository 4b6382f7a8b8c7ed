/*
 * Reads the connected network's SSID from the system WifiManager and strips the surrounding double
 * quotes, returning an empty string when nothing is known.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Wifi {

    /**
     * 当前连接的 WiFi 名称（不带引号），取不到时为空串
     */
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        String ssid = info.getSSID();
        // The length check stops a lone quote from being cut to an empty name. A name without
        // quotes is returned as is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
