package com.taltedex.reader.entities;

/**
 * 下载服务实体
 */
public class HeaderFiles {
    /**
     * 下载的文件地址
     */
    public String headFilePath;
    /**
     * 下载后的保存的文件名
     */
    public String headFileName;

}
