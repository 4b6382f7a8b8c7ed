/*
 * Predicate over java.io.File: accept returns a boolean for the given file.
 */
package com.taltedex.reader.callback;

import java.io.File;

public interface FileFilter {
    boolean accept(File file);
}
