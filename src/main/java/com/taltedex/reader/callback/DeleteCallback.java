package com.taltedex.reader.callback;

public interface DeleteCallback {
    /**
     * One method reports both outcomes, distinguished by isDelete.
     */
    void toDelete(boolean isDelete);
}
