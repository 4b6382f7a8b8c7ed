/*
 * Holds one book's identity, file details and reading state as a plain mutable bean with no
 * validation, each field reached only through its getter and setter. PageFactory.openBook
 * overwrites bookSize with the character count of the decoded text. PageFactory.onPageChanged
 * stores the current page start in begin and then hands the whole object to
 * BookManager.updateBook. Both values therefore share the character scale used for pages.
 */
package com.taltedex.reader.entities;

import java.io.Serializable;

/**
 * 书籍：book 表的一行（列见 databases/BookColumns），由 BookManager 读写。
 */
public class Book implements Serializable {

    private long id;
    private String uuid;
    private long groupId;
    private int type;
    private long createDate;
    private long openDate;
    private String bookName;
    private String bookAuthor;
    private String bookPath;
    /**
     * After PageFactory.openBook this holds content.length(), a count of characters rather than
     * bytes: a text of 120000 characters gives 120000 whatever its encoding.
     */
    private long bookSize;
    private String bookImgUrl;
    /**
     * 阅读进度：文字书为读到的位置，语音书为播放到的毫秒数
     */
    private long begin;
    private String charset;
    private boolean onBookshelf;
    private boolean reading;
    private long orderSql;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getOpenDate() {
        return openDate;
    }

    public void setOpenDate(long openDate) {
        this.openDate = openDate;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public long getBookSize() {
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public String getBookImgUrl() {
        return bookImgUrl;
    }

    public void setBookImgUrl(String bookImgUrl) {
        this.bookImgUrl = bookImgUrl;
    }

    public long getBegin() {
        return begin;
    }

    /**
     * PageFactory calls this after every page turn, jump, cancelled turn or relayout with the new
     * page's begin and then persists the book; openBook resets a stored value at or past the text
     * length to 0.
     */
    public void setBegin(long begin) {
        this.begin = begin;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isOnBookshelf() {
        return onBookshelf;
    }

    public void setOnBookshelf(boolean onBookshelf) {
        this.onBookshelf = onBookshelf;
    }

    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public long getOrderSql() {
        return orderSql;
    }

    public void setOrderSql(long orderSql) {
        this.orderSql = orderSql;
    }
}
