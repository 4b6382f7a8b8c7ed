package com.taltedex.reader.callback;

/**
 * 书架回调接口
 *
 */
public interface BookrackCallback {
    /**
     * Passes the new edit-mode state; true means editing.
     */
    void changeStatus(boolean isEditing);

    void changePosition(int position);

    void changeTitle();
}
