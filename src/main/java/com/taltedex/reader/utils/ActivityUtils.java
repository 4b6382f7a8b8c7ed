/*
 * Static helpers for activities: requesting the runtime permissions the app uses, checking whether
 * the active network is WiFi, and reading the device's WiFi IPv4 address as text.
 */
package com.taltedex.reader.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.taltedex.reader.entities.Constant;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

    /**
     * Only entries not yet granted are requested, so a permission added here is asked for the next
     * time initPermission runs.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA};

    /**
     * 申请还没有得到的权限（请求码 69）
     */
    public static void initPermission(final Activity activity) {
        final List<String> needed = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (!needed.isEmpty()) {
            // The request is posted to the UI thread, so initPermission may be called from any
            // thread; the answer reaches the activity's onRequestPermissionsResult with the
            // PERMISSION_CHECK code.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), Constant.PERMISSION_CHECK);
                }
            });
        }
    }

    /**
     * 当前连接的是否为 WiFi
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not WiFi.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 本机在 WiFi 局域网中的 IPv4 地址，没有时为 null
     */
    public static String getIP() {
        WifiManager wifiManager = (WifiManager) AppContext.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A missing WifiManager or connection info is treated like address 0, and 0 returns null.
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return ip == 0 ? null : TransferFragmentHelper.intToIp(ip);
    }
}
