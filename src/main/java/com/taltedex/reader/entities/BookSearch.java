/*
 * A mutable holder for one search hit, with no behavior beyond its accessors.
 */
package com.taltedex.reader.entities;

/**
 * 全文搜索的一条：一段文字、所在章节名和它在书中的位置。
 */
public class BookSearch {

    private String text;
    private String bookChapter;
    /**
     * A character offset into the whole text, the scale PageFactory.changeChapter accepts to open
     * a page at that point.
     */
    private long position;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBookChapter() {
        return bookChapter;
    }

    public void setBookChapter(String bookChapter) {
        this.bookChapter = bookChapter;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
