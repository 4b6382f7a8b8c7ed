/*
 * Static helpers for the transfer screen. They format the hotspot's DHCP server address as dotted
 * text and switch the hotspot off through WifiManager by reflection. They also turn the book list
 * saved in preferences, stored as Gson JSON, into FileInfo rows marked as waiting to send.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltedex.reader.entities.BookrackBean;
import com.taltedex.reader.entities.FileInfo;
import com.taltedex.reader.preferences.SharePreferenceHelper;

import java.io.File;
import java.util.List;

/**
 * 传输页的热点地址、关热点和待发送的书架书籍。
 */
public class TransferFragmentHelper {

    /**
     * 热点下本机的地址（DHCP 服务端地址），还没有时是 "0.0.0.0"
     */
    public static String getHotspotLocalIpAddress(WifiManager wifiManager) {
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        // A missing manager or missing DHCP info becomes 0, which formats as 0.0.0.0.
        return intToIp(dhcpInfo == null ? 0 : dhcpInfo.serverAddress);
    }

    /**
     * DhcpInfo 里的地址是低位在前的 int，如 0x0100007F 是 127.0.0.1
     */
    public static String intToIp(int address) {
        // Each shift picks one byte, lowest first: 0x6501A8C0 gives 192.168.1.101. Masking with
        // 0xFF drops the sign bits that >> copies in, so a top byte above 127 still prints as 0 to
        // 255.
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
                + ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
    }

    /**
     * 关闭热点（系统隐藏接口，见 ReceiveFilesHelper.OpenAp）
     */
    public static void closeAp(WifiManager wifiManager) {
        if (wifiManager == null) {
            return;
        }
        try {
            // The hotspot is turned off by passing a null configuration. Where this method does
            // not exist, the lookup throws NoSuchMethodException and stopSoftAp is tried instead.
            // Any other failure is only logged.
            WifiManager.class.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, null, false);
        } catch (NoSuchMethodException e) {
            try {
                WifiManager.class.getMethod("stopSoftAp").invoke(wifiManager);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 书架上的书做成待发送的文件条目，加到 fileInfos
     */
    public static void getTransferData(Context context, List<FileInfo> fileInfos) {
        // A missing or empty saved list adds nothing to fileInfos.
        String bookrackList = SharePreferenceHelper.getBookrackTestList(context);
        if (TextUtils.isEmpty(bookrackList)) {
            return;
        }
        List<BookrackBean> bookrackBeanList = new Gson().fromJson(bookrackList, new TypeToken<List<BookrackBean>>() {
        }.getType());
        for (BookrackBean bookrackBean : bookrackBeanList) {
            long fileSize = FileUtils.getFileSizes(new File(bookrackBean.filePath));
            // Each book's id is the current list size, so ids continue after entries already in
            // fileInfos; with two existing entries, the new books get ids 2 and 3.
            fileInfos.add(new FileInfo(fileInfos.size(), bookrackBean.filePath, bookrackBean.name,
                    fileSize, FileUtils.fileSizeConvert(fileSize), "待发送"));
        }
    }
}
