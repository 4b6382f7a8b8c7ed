/*
 * Declares init, parseBody and finishTransfer, each able to throw any Exception.
 */
package com.taltedex.reader.callback;

/**
 * 传输服务 初始化,解析身体,关闭服务
 *
 */
public interface Transferable {

    void init() throws Exception;

    void parseBody() throws Exception;

    void finishTransfer() throws Exception;

}
