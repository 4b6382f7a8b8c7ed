/*
 * Pairs one parent bookshelf entry with its child voice items and sorts pairs only by the parent's
 * order and readingFlag, using the same rule as BookrackBean.compareTo.
 */
package com.taltedex.reader.entities;

import android.support.annotation.NonNull;

import java.util.List;

public class BookrackCursorData implements Comparable<BookrackCursorData> {
    public BookrackBean voiceParentBean;
    public List<BookrackVoiceChildBean> voiceChildBeans;

    @Override
    public int compareTo(@NonNull BookrackCursorData o) {
        int result = 0;
        // voiceParentBean must be set on both sides, or this throws NullPointerException.
        if (voiceParentBean.order > o.voiceParentBean.order) {
            result = -1;
        } else if (voiceParentBean.order == o.voiceParentBean.order) {
            if (voiceParentBean.readingFlag) {
                result = o.voiceParentBean.readingFlag ? 0 : 1;
            } else {
                result = o.voiceParentBean.readingFlag ? -1 : 0;
            }
        } else {
            result = 1;
        }
        return result;
    }
}
