/*
 * A singleton queues each speak call as a task on one single-thread executor, so sentences run
 * strictly in order. Every task captures the generation that was current when it was queued, and
 * it gives up once stop has raised that generation. Pause and resume only flip a flag; waitTurn
 * blocks on it through the object's monitor and is woken by notifyAll. The delay per character is
 * msPerChar·7/(speed+2), with speed clamped to 0..9 and set to 5 when it is unset or not a number:
 * at 150 ms, speed 9 gives 95 ms and speed 0 gives 525 ms.
 */
package com.baidu.tts.client;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 替身：百度语音合成 SDK 的合成器 (com.baidu.tts.client.SpeechSynthesizer)。
 * 不发声，只按语速把一句话"读"一遍：在工作线程上依次回调 onSynthesizeStart、onSynthesizeFinish、
 * onSpeechStart、逐字的 onSpeechProgressChanged、onSpeechFinish。
 * 多次 speak 依次排队；stop 取消正在读和排队的句子（不再回调 finish）；pause/resume 暂停和继续；
 * 暂停时再 speak 会先丢掉暂停的句子；release 停止并释放，之后 getInstance 给出新的合成器。
 * 模型文件（PARAM_TTS_TEXT_MODEL_FILE、PARAM_TTS_SPEECH_MODEL_FILE）设了却不存在时回调 onError。
 * 每字的时长：语速 5 时为系统属性 tts.stub.msPerChar 毫秒（默认 150），语速越快越短。
 */
public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "spk";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_VOCODER_OPTIM_LEVEL = "vocoder_optim_level";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String MIX_MODE_DEFAULT = "mix_mode";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = "HIGH_SPEED_SYNTHESIZE_WIFI";

    public static final int ERROR_NOT_INIT = -1;
    public static final int ERROR_MODEL_FILE = -2;
    public static final int ERROR_TEXT = -3;

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private SpeechSynthesizerListener listener;
    private Context context;
    private ExecutorService worker;
    private int nextId;
    /** stop 时加一，旧的句子看到代数变了就放弃 */
    private int generation;
    private boolean paused;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    private SpeechSynthesizer() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        params.put("appid", appId);
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        params.put("apikey", apiKey);
        params.put("secretkey", secretKey);
        return 0;
    }

    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public synchronized int initTts(TtsMode mode) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        return 0;
    }

    /** 返回 0 表示已排队，否则是错误码 */
    public synchronized int speak(final String text) {
        if (worker == null) {
            return ERROR_NOT_INIT;
        }
        if (paused) {
            stop();
        }
        final String utteranceId = String.valueOf(nextId++);
        final int gen = generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                say(utteranceId, text, gen);
            }
        });
        return 0;
    }

    public synchronized int stop() {
        generation++;
        paused = false;
        notifyAll();
        return 0;
    }

    public synchronized int pause() {
        paused = true;
        return 0;
    }

    public synchronized int resume() {
        paused = false;
        notifyAll();
        return 0;
    }

    public void release() {
        synchronized (this) {
            stop();
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
        }
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void say(String id, String text, int gen) {
        SpeechSynthesizerListener l = listener;
        if (l == null || !isCurrent(gen)) {
            return;
        }
        if (text == null || text.isEmpty()) {
            l.onError(id, new SpeechError(ERROR_TEXT, "text is empty"));
            return;
        }
        String missing = missingModelFile();
        if (missing != null) {
            l.onError(id, new SpeechError(ERROR_MODEL_FILE, "model file not found: " + missing));
            return;
        }
        l.onSynthesizeStart(id);
        l.onSynthesizeFinish(id);
        l.onSpeechStart(id);
        long msPerChar = Long.getLong("tts.stub.msPerChar", 150L) * 7 / (speed() + 2);
        try {
            for (int i = 1; i <= text.length(); i++) {
                if (!waitTurn(gen, msPerChar)) {
                    return;
                }
                l.onSpeechProgressChanged(id, i);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (isCurrent(gen)) {
            l.onSpeechFinish(id);
        }
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == generation;
    }

    /** 等一个字的时长，暂停时一直等；句子被取消时返回 false */
    private synchronized boolean waitTurn(int gen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (gen == generation) {
            long left = end - System.currentTimeMillis();
            if (paused) {
                wait();
            } else if (left > 0) {
                wait(left);
            } else {
                break;
            }
        }
        return gen == generation;
    }

    private synchronized int speed() {
        try {
            return Math.max(0, Math.min(9, Integer.parseInt(params.get(PARAM_SPEED))));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    private synchronized String missingModelFile() {
        for (String key : new String[]{PARAM_TTS_TEXT_MODEL_FILE, PARAM_TTS_SPEECH_MODEL_FILE}) {
            String path = params.get(key);
            if (path != null && !new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }
}
