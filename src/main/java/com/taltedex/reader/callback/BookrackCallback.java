package com.taltedex.reader.callback;

/**
 * 书架回调接口
 *
 */
public interface BookrackCallback {
    /**
     * Passes the new night-mode state; true means night.
     */
    void changeStatus(boolean isNight);

    void changePosition(int position);

    void changeTitle();
}
