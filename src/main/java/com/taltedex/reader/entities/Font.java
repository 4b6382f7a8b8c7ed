/*
 * A plain mutable font record whose fields carry no logic and are set one by one after
 * construction; implementing Serializable lets a chosen instance travel in an Intent as a single
 * extra.
 */
package com.taltedex.reader.entities;

import java.io.Serializable;

/**
 * 字体：显示名、字体文件所在目录和文件名；选中后放进 Intent 交回。
 */
public class Font implements Serializable {

    private String name;
    private String path;
    private String typefaceName;
    private boolean hasFont;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTypefaceName() {
        return typefaceName;
    }

    public void setTypefaceName(String typefaceName) {
        this.typefaceName = typefaceName;
    }

    public void setHasFont(boolean hasFont) {
        this.hasFont = hasFont;
    }
}
