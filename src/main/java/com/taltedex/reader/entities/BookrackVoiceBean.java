/*
 * Deprecated voice shelf entry sorted by descending order; on equal order, entries without
 * readingFlag come first, and matching flags compare as 0.
 */
package com.taltedex.reader.entities;

import android.support.annotation.NonNull;

@Deprecated
public class BookrackVoiceBean implements Comparable<BookrackVoiceBean> {
    public String name;
    public int icon;
    public boolean selectFlag;
    public boolean readingFlag;
    public long order;

    @Override
    public int compareTo(@NonNull BookrackVoiceBean o) {
        int result = 0;
        // For example, order 5 against order 2 returns -1, which puts 5 first.
        if (order > o.order) {
            result = -1;
        } else if (order == o.order) {
            if (readingFlag) {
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
