/*
 * File visitor contract: accept receives a File and returns nothing.
 */
package com.taltedex.reader.callback;

import java.io.File;

public interface FileFilterNoReturn {
    void accept(File file);
}
