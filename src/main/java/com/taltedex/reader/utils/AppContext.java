/*
 * Application subclass that keeps a static reference to itself, sets up Config and the LitePal
 * database at start, and holds the send and receive lists of file transfers. Both lists are
 * LinkedHashMaps guarded by the instance lock through synchronized methods, and readers get a new
 * list sorted with Constant.DEFAULT_COMPARATOR instead of the map itself.
 */
package com.taltedex.reader.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.FileInfo;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用：初始化设置和书签数据库，保存正在发送、接收的文件列表。
 */
public class AppContext extends Application {

    /**
     * 接收文件的线程池
     */
    public static final ExecutorService MAIN_EXECUTOR = Executors.newFixedThreadPool(5);
    /**
     * 发送文件的线程池
     */
    public static final ExecutorService FILE_SENDER_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Set in onCreate, so getAppContext and getContext return null before the application has been
     * created.
     */
    private static AppContext appContext;

    /**
     * 发送列表以本机文件路径为键
     */
    private final Map<String, FileInfo> mSendFileInfoMap = new LinkedHashMap<>();
    /**
     * 接收列表以文件收到后在本机的路径（本地 "/transmit" 目录中）为键
     */
    private final Map<String, FileInfo> mReceiverFileInfoMap = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Config.createConfig(this);
        LitePal.initialize(this);
    }

    public static AppContext getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * 语音合成数据文件所在的目录（ReadActivity 下载到这里）
     */
    public String getTTPath() {
        // Returns the absolute path of app-specific external storage when it is mounted, otherwise
        // of internal files.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return getExternalFilesDir("").getAbsolutePath();
        }
        return getFilesDir().getAbsolutePath();
    }

    /**
     * put replaces an entry with the same path, so add and update behave alike and a file queued
     * twice keeps one entry.
     */
    public synchronized void addSendFileInfo(FileInfo fileInfo) {
        mSendFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
    }

    public synchronized void updateSendFileInfo(FileInfo fileInfo) {
        mSendFileInfoMap.put(fileInfo.getFilePath(), fileInfo);
    }

    public synchronized void clearSendFileInfoMap() {
        mSendFileInfoMap.clear();
    }

    /**
     * 按 position 排好序的发送列表
     */
    public synchronized List<Map.Entry<String, FileInfo>> getSendFileInfoMap() {
        return sorted(mSendFileInfoMap);
    }

    public synchronized void addReceiverFileInfo(FileInfo fileInfo) {
        // Entries are keyed by the local path derived from the sender's path, so two incoming
        // files that map to the same local file share one entry.
        mReceiverFileInfoMap.put(receivedPath(fileInfo), fileInfo);
    }

    public synchronized void updateReceiverFileInfo(FileInfo fileInfo) {
        mReceiverFileInfoMap.put(receivedPath(fileInfo), fileInfo);
    }

    private String receivedPath(FileInfo fileInfo) {
        return FileUtils.generateLocalFile(this, fileInfo.getFilePath(), "/transmit").getAbsolutePath();
    }

    public synchronized void clearReceiverFileInfoMap() {
        mReceiverFileInfoMap.clear();
    }

    /**
     * 按 position 排好序的接收列表
     */
    public synchronized List<Map.Entry<String, FileInfo>> getReceiverFileInfoMap() {
        return sorted(mReceiverFileInfoMap);
    }

    private static List<Map.Entry<String, FileInfo>> sorted(Map<String, FileInfo> map) {
        // The entries are copied into a new list while the caller holds the lock, so later puts or
        // clears do not change its size or order.
        List<Map.Entry<String, FileInfo>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, Constant.DEFAULT_COMPARATOR);
        return list;
    }
}
