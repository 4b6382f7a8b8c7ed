/*
 * One bookmark row; extending LitePal's DataSupport gives the object its save, query and delete
 * operations, and PageFactory loads every row whose bookpath equals the open book's path.
 */
package com.taltedex.reader.entities;

import org.litepal.crud.DataSupport;

/**
 * 书签：存于 LitePal 的 bookmarks 表，按 bookpath 和 begin 查找。
 */
public class BookMarks extends DataSupport {

    private int id;
    private String bookpath;
    /**
     * Character offset in the text; PageFactory flags a page as marked when this lies within the
     * page's begin and end, both ends inclusive.
     */
    private long begin;
    private String text;
    private String chapter;
    private long time;

    public int getId() {
        return id;
    }

    public String getBookpath() {
        return bookpath;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
