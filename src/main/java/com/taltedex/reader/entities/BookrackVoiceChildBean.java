/*
 * Child voice item sorted ascending by order; compareTo returns the plain difference, so 2 against
 * 7 gives -5.
 */
package com.taltedex.reader.entities;

import android.support.annotation.NonNull;

public class BookrackVoiceChildBean implements Comparable<BookrackVoiceChildBean> {
    public String name;
    public String size;
    public int order;

    @Override
    public int compareTo(@NonNull BookrackVoiceChildBean o) {
        return order - o.order;
    }
}
