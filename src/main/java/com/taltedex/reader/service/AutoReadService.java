/*
 * Runs text-to-speech for the reader as a bound service built on the Baidu SpeechSynthesizer. A
 * client binds, receives the single MyBinder, and calls initSpeech with page text, which loads
 * Config, builds the synthesizer through initialTts and starts speaking. Later binder calls change
 * voice or speed, resume or stop playback, or set a sleep timer. Listener callbacks keep a
 * character offset into the page, so a restart after a voice or speed change resumes where reading
 * stopped, and they broadcast intents when an utterance finishes or fails. The sleep timer is an
 * AlarmManager broadcast scheduled and cancelled through one action string.
 */
package com.taltedex.reader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.utils.AppContext;
import com.taltedex.reader.utils.StringUtil;

import java.util.Calendar;

/**
 * 朗读服务
 *
 */
public class AutoReadService extends Service implements SpeechSynthesizerListener {

    /**
     * Null until initialTts runs and again after the binder's onDestroy; each binder method that
     * uses it checks for null first.
     */
    private SpeechSynthesizer mSpeechSynthesizer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    Config config;
    /**
     * Set by setAlarm and used by stopRead and the binder's onDestroy to cancel the pending stop
     * broadcast.
     */
    AlarmManager am;
    PendingIntent pendingIntent;
    /** 女声 */
    public static final String VOICE_FEMALE = "F";
    /** 男声 */
    public static final String VOICE_MALE = "M";

    @Override
    public void onSynthesizeStart(String s) {

    }

    @Override
    public void onSynthesizeDataArrived(String s, byte[] bytes, int i) {

    }

    @Override
    public void onSynthesizeFinish(String s) {

    }

    @Override
    public void onSpeechStart(String s) {

    }

    /**
     * oldSpeechProgress is the character offset in the page text where the current utterance
     * began, and speechProgress is the listener's progress within it; their sum is the absolute
     * position.
     */
    int oldSpeechProgress = 0;
    int speechProgress = 0;

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        speechProgress = progress;
    }

    @Override
    public void onSpeechFinish(String utteranceId) {

        // Resets the offset so the next speak call starts at the beginning of the text it is
        // given.
        oldSpeechProgress = 0;
        Intent intent = new Intent("com.taltedex.reader.speech.finish");
        sendBroadcast(intent);

    }

    @Override
    public void onError(String s, SpeechError speechError) {

        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }

        oldSpeechProgress = 0;
        isSpeaking = false;

        // Receivers must register for exactly this action string to learn of the failure.
        Intent intent = new Intent("com.taltedex.reader.speech.fial");
        intent.putExtra("isSpeaking", false);
        sendBroadcast(intent);
    }

    private void cancelAlarm(Context mContext) {
        int requestCode = 0;
        // Request code 0 and the same action as setAlarm make this PendingIntent match the
        // scheduled one, which AlarmManager.cancel needs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, new Intent("com.taltedex.reader.alarm.stop.speech"), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        try {
            am.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the binder's onDestroy the field is already null, so release is not called twice.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.release();
        }
    }


    public class MyBinder extends Binder {
        /**
         * 初始化语音引擎
         *
         * @param str
         *            语音内容
         */
        public void initSpeech(Context context, String str) {

            // Config has to be loaded before initialTts, which reads its voice type and reading
            // rate.
            config = Config.getInstance();

            initialTts(context);

            speak(str);
        }


        /**
         * 更新进度
         */
        public void updateProgress() {

            // Makes the next speak call start from the text's first character.
            oldSpeechProgress = 0;
        }

        public void speak(final String str) {

            if (mSpeechSynthesizer != null) {

                String spk = str;

                // Nothing is spoken when the offset has reached the end, e.g. text of 300 chars
                // with an offset of 300.
                if (spk.length() <= oldSpeechProgress) {
                    return;
                }

                spk = spk.substring(oldSpeechProgress);

                if (StringUtil.isNullOrEmpty(spk)) {
                    return;
                }

                // Caps each utterance at 1024 chars: with 1500 chars and an offset of 200, the
                // remaining 1300 are cut to the first 1024.
                if (spk.length() > 1024)
                    spk = spk.substring(0, 1024);

                mSpeechSynthesizer.speak(spk);
            }
        }

        /**
         * 恢复播放
         */
        public void onResume() {

            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.resume();
            }
        }

        /**
         * 停止播放
         */
        public void onStop() {

            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.stop();
            }
        }


        /**
         * 停止服务
         */
        public void onDestroy() {
            // Releasing and nulling the synthesizer means a later initSpeech builds a fresh
            // instance in initialTts.
            if (mSpeechSynthesizer != null) {
                // 释放资源
                mSpeechSynthesizer.release();
                mSpeechSynthesizer = null;
            }

            if (am != null && pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        }

        /**
         * 停止朗读
         */
        public void stopRead() {
            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.stop();
                isSpeaking = false;
            }

            if (am != null && pendingIntent != null) {
                am.cancel(pendingIntent);
            }
        }

        /**
         * 设置男声
         *
         */
        public void setMaleVoice(Context context, String content) {
            if (mSpeechSynthesizer != null) {

                // Folds the current utterance's progress into the offset so the rebuilt
                // synthesizer resumes at the same character.
                oldSpeechProgress += speechProgress;

                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "3");

                mSpeechSynthesizer.release();
                mSpeechSynthesizer = null;

                // 重新初始化
                initialTts(context);

                // The rebuilt instance takes its speaker from initialTts, which chooses it from
                // config's voice type; speaking resumes only if text remains past the offset.
                if (content.length() > oldSpeechProgress)
                    mSpeechSynthesizer.speak(content.substring(oldSpeechProgress));
            }
        }

        /**
         * 设置女声
         *
         */
        public void setFemaleVoice(Context context, String content) {
            if (mSpeechSynthesizer != null) {

                oldSpeechProgress += speechProgress;

                mSpeechSynthesizer.release();
                mSpeechSynthesizer = null;

                // 重新初始化
                initialTts(context);

                if (content.length() > oldSpeechProgress)
                    mSpeechSynthesizer.speak(content.substring(oldSpeechProgress));
            }
        }


        /**
         * 设置朗读速度
         * @param readingRate
         * @param content
         */
        public void setReadingRate(int readingRate, String content) {

            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.pause();

                // Integer division maps the rate to one digit: 55 gives 5, and 100 gives 10, which
                // is lowered to 9.
                readingRate = readingRate / 10;
                if (readingRate == 10) {
                    readingRate = 9;
                }

                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(readingRate));

                // 从本页已读到的地方接着读：speechProgress 只从这一句的开头算
                oldSpeechProgress += speechProgress;
                speechProgress = 0;
                if (content.length() > oldSpeechProgress)
                    mSpeechSynthesizer.speak(content.substring(oldSpeechProgress));

            }

        }

        /**
         * 设置定时
         */
        public void setAlarm(Context mContext, int minutes) {
            // Cancelling first keeps at most one stop timer pending; minutes of 0 only cancels.
            cancelAlarm(mContext);
            if (minutes != 0) {

                am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent("com.taltedex.reader.alarm.stop.speech");

                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, minutes);
                // The fire time is now plus the given minutes with milliseconds cleared, e.g.
                // 10:00:30.750 plus 30 gives 10:30:30.000.
                calendar.set(Calendar.MILLISECOND, 0);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

                int sdkVersion;
                try {
                    sdkVersion = Build.VERSION.SDK_INT;
                } catch (Exception e) {
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    return;
                }
                // 4.4 及以上使用精确定时
                if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // setExact is used because plain set may be deferred and batched by the
                        // system from API 19 on.
                        am.setExact(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), pendingIntent);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        am.set(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), pendingIntent);
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    /**
     * onBind returns this one instance for every bind, so all clients drive the same synthesizer
     * and progress fields.
     */
    private MyBinder mBinder = new MyBinder();

    /**
     * Cleared by onError and stopRead.
     */
    boolean isSpeaking = false;

    private void initialTts(Context context) {

        // With an existing instance only the speaker is switched; volume, speed and model files
        // keep their earlier values.
        if (mSpeechSynthesizer != null) {
            if (config != null && config.getVoiceType() == 1) {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "3");
            } else {
                mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
            }
            return;
        }

        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(context);


        // 设置合成的监听器
        mSpeechSynthesizer.setSpeechSynthesizerListener(this);

        // 设置您申请的AppId
        mSpeechSynthesizer.setAppId("YOUR_APP_ID");
        // 设置您申请的离线语音合成鉴权ApiKey和SecretKey
        mSpeechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
        mSpeechSynthesizer.setParam(SpeechSynthesizer.MIX_MODE_DEFAULT,
                SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);

        // Voice type 1 selects speaker "3" and, below, the yyjw speech model; any other value
        // selects "0" and the female model.
        if (config != null && config.getVoiceType() == 1) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "3");
        } else {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
        }
        // 音量
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
        // 语速
        int readingRate = config.getReadingRate() / 10;
        // Same mapping as setReadingRate: a stored rate of 100 becomes 10 and then 9.
        if (readingRate == 10) {
            readingRate = 9;
        }
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(readingRate));
        // 语调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");

        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOCODER_OPTIM_LEVEL, "2");

        // 设置合成的文本模型文件
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, ((AppContext) getApplication()).getTTPath() + "/bd_etts_text.dat");

        // 设置音色模型文件

        if (config != null && config.getVoiceType() == 1) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, ((AppContext) getApplication()).getTTPath() + "/bd_etts_speech_yyjw.dat");
        } else {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, ((AppContext) getApplication()).getTTPath() + "/bd_etts_speech_female.dat");
        }

        // 初始化tts
        mSpeechSynthesizer.initTts(TtsMode.MIX);
    }

}
