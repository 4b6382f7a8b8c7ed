/*
 * Abstract Transferable base that only supplies two shared constants, a charset name and a 4096
 * byte size.
 */
package com.taltedex.reader.utils;

import com.taltedex.reader.callback.Transferable;

public abstract class BaseTransfer implements Transferable {

    public static final String UTF_8 = "UTF-8";
    public static final int BYTE_SIZE_DATA = 4096;

}
