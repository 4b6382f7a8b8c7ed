package com.taltedex.reader.font;

/**
 * 基本Presenter
 */
public interface BasePresenter {

    /**
     * 加载数据
     */
    void start();

    /**
     * 返回
     */
    void back();
}
