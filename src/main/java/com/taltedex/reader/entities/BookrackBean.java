/*
 * Bookshelf entry whose natural order puts higher order values first and, when order values tie,
 * non-reading entries ahead of reading ones.
 */
package com.taltedex.reader.entities;

import android.support.annotation.NonNull;

public class BookrackBean implements Comparable<BookrackBean> {
    public String uuid;
    public String name;
    public String filePath;
    public String progress;
    public boolean selectFlag;
    public int type = Constant.BOOKSHELF_BOOK;
    public boolean readingFlag;
    public long order;
    public long group;
    public String charset;
    public int icon;
    public String author;

    @Override
    public int compareTo(@NonNull BookrackBean o) {
        int result = 0;
        // A larger order returns -1, so an entry with order 9 sorts before one with order 4 in an
        // ascending sort.
        if (order > o.order) {
            result = -1;
        } else if (order == o.order) {
            if (readingFlag) {
                // If both are reading, they tie at 0; if only this one is reading, it returns 1
                // and goes after the other.
                result = o.readingFlag ? 0 : 1;
            } else {
                result = o.readingFlag ? -1 : 0;
            }
        } else {
            result = 1;
        }
        return result;
    }
}
