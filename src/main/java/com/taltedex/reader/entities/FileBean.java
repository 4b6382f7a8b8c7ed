package com.taltedex.reader.entities;

/**
 * 下载服务实体
 */
public class FileBean {
    /**
     * 下载后的保存的文件名
     */
    public String filePath;

}
