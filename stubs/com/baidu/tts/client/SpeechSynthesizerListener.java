/*
 * The stub synthesizer calls these on its worker thread, and it never calls
 * onSynthesizeDataArrived.
 */
package com.baidu.tts.client;

/**
 * 替身：百度语音合成 SDK 的回调接口 (com.baidu.tts.client.SpeechSynthesizerListener)。
 * 第一个参数是 speak 返回的那句话的 utteranceId。
 */
public interface SpeechSynthesizerListener {

    void onSynthesizeStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    /** progress：这句话已读到的字数 */
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
