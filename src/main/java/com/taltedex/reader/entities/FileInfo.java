/*
 * Describes one entry of a file transfer and converts whole lists to and from JSON with Gson. Gson
 * reads and writes the private fields by their names, so both ends must use this class's field
 * names for entries to survive the round trip. Transfer state such as result and progress travels
 * in the JSON along with the file details.
 */
package com.taltedex.reader.entities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * 传输的文件条目：发送端把列表转成 json 发出，接收端还原。
 */
public class FileInfo implements Serializable {

    /**
     * 在传输列表中的次序
     */
    private int position;
    /**
     * filePath, fileName, size and fileSize have no setters, so they are fixed by the constructor
     * or by Gson when a list is parsed.
     */
    private String filePath;
    private String fileName;
    private long size;
    /**
     * 大小的显示文字，如 "1.20 MB"
     */
    private String fileSize;
    /**
     * 状态文字，如 "待发送"
     */
    private String text;
    /**
     * 传输结果：1 成功，-1 失败，0 未完成
     */
    private int result;
    private int progress;
    private boolean selectFlags;

    /**
     * result, progress and selectFlags are not taken here and start as 0, 0 and false.
     */
    public FileInfo(int position, String filePath, String fileName, long size, String fileSize, String text) {
        this.position = position;
        this.filePath = filePath;
        this.fileName = fileName;
        this.size = size;
        this.fileSize = fileSize;
        this.text = text;
    }

    public static String toJsonStr(List<FileInfo> fileInfos) {
        return new Gson().toJson(fileInfos);
    }

    /**
     * 不是文件列表的 json 返回 null
     */
    public static List<FileInfo> toObjectList(String json) {
        try {
            // The anonymous TypeToken subclass keeps the List<FileInfo> element type, so Gson
            // builds FileInfo objects instead of generic maps.
            return new Gson().fromJson(json, new TypeToken<List<FileInfo>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getFileSize() {
        return fileSize;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isSelectFlags() {
        return selectFlags;
    }

    public void setSelectFlags(boolean selectFlags) {
        this.selectFlags = selectFlags;
    }
}
