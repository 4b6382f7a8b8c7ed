/*
 * Turns on an open Wi-Fi hotspot through hidden WifiManager methods reached by reflection and
 * reports the outcome to a Handler.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.taltedex.reader.entities.Constant;

import java.lang.reflect.Method;

/**
 * 热点传书：打开名为 Constant.SSID 的开放热点。
 */
public class ReceiveFilesHelper {

    /**
     * 结果发给 handler：11 打开成功，12 失败。热点真正可用时系统另发 WIFI_AP_STATE_CHANGED。
     */
    public static void OpenAp(Handler handler, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean success = false;
        if (wifiManager != null) {
            // 热点和 Wi-Fi 不能同时打开
            wifiManager.setWifiEnabled(false);
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = Constant.SSID;
            // KeyMgmt.NONE means the hotspot has no password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            try {
                // 系统隐藏接口：Android 8.0 以前 setWifiApEnabled，之后 setWifiApConfiguration + startSoftAp
                Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                // The reflected call returns a boxed Boolean, which is unboxed as the result.
                success = (Boolean) method.invoke(wifiManager, config, true);
            } catch (NoSuchMethodException e) {
                try {
                    WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(wifiManager, config);
                    success = (Boolean) WifiManager.class.getMethod("startSoftAp", WifiConfiguration.class).invoke(wifiManager, config);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent on the calling thread whichever branch ran, so the handler receives exactly one
        // result message per call.
        handler.sendEmptyMessage(success ? Constant.RECEIVE_OPEN_AP_SUCCESS : Constant.RECEIVE_OPEN_AP_FAIL);
    }
}
