package com.baidu.tts.client;

/**
 * 替身：百度语音合成 SDK 的引擎模式 (com.baidu.tts.client.TtsMode)。
 */
public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
