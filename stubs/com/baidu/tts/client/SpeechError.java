/*
 * Plain holder of a numeric code and a description.
 */
package com.baidu.tts.client;

/**
 * 替身：百度语音合成 SDK 的错误信息 (com.baidu.tts.client.SpeechError)。
 */
public class SpeechError {

    public int code;
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SpeechError(" + code + ", " + description + ")";
    }
}
