/*
 * Mutable record for one local file entry, with status, creation time, type and selection flag.
 */
package com.taltedex.reader.entities;

import java.io.File;

public class LocalFileBean {
    public String fileName;
    public String fileDescription;
    public File file;
    public boolean fileStatus;
    public long createTime;
    public int type;
    public boolean selectFlag;
}
