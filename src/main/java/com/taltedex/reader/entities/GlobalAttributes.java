/*
 * Two string constants, named for offline speech and font packages, that hold the same base
 * location.
 */
package com.taltedex.reader.entities;

public class GlobalAttributes {


    // 百度 语音 离线包
    public static final String BAIDU_VOICE_OFFLINE_PACGAGE_URL = "http://www.reader.example/static/font/";

    // 语音字体包
    public static final String FONT_OFFLINE_PACGAGE_URL = "http://www.reader.example/static/font/";
}
