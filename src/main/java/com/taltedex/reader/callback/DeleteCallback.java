package com.taltedex.reader.callback;

public interface DeleteCallback {
    /**
     * Called when the delete is confirmed; deleteFiles is the state of the checkbox for also
     * deleting the files.
     */
    void toDelete(boolean deleteFiles);
}
