/*
 * Callback with one method, createGroupSuccess, that receives a String message.
 */
package com.taltedex.reader.callback;

public interface CreateGroupCallback {
    void createGroupSuccess(String message);
}
