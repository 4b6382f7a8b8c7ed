/*
 * A mutable chapter record; PageFactory scans its chapter list in order and treats the last
 * chapter whose begin is at or before a page start as that page's chapter.
 */
package com.taltedex.reader.entities;

/**
 * 书籍章节：章节名、正文和章节在书中的起止位置（上下滚动阅读按章节显示）。
 */
public class BookChapter {

    private String bookPath;
    private String chapterName;
    private String chapterText;
    /**
     * begin and end are character offsets into the whole text, the same scale as
     * PageFactory.Page.begin; preChapter and nextChapter jump to begin.
     */
    private long begin;
    private long end;

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getChapterText() {
        return chapterText;
    }

    public void setChapterText(String chapterText) {
        this.chapterText = chapterText;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
