/*
 * Callback with one no-argument method, syncClick, for implementers to handle.
 */
package com.taltedex.reader.callback;

/**
 * 同步协议
 *
 */
public interface TransferProtocol {

    void syncClick();

}
