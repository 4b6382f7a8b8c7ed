package com.taltedex.reader.entities;

/**
 * 常量
 */
public class MyActions {

    /**
     * 始音乐播放
     */
    public static final String TALTEDEX_ACTION_OPEN_MUSIC_PLAY = "com.taltedex.reader.open.music.play";
    /**
     * 音乐播放
     */
    public static final String TALTEDEX_ACTION_MUSIC_PLAYER = "com.taltedex.reader.music.player";
    /**
     * 音乐根据路径播放
     */
    public static final String TALTEDEX_ACTION_MUSIC_PLAYER_FINISH = "com.taltedex.reader.music.player.finish";
    /**
     * 停止播放
     */
    public static final String TALTEDEX_ACTION_MUSIC_STOP = "com.taltedex.reader.music.stop";
    /**
     * 暂停播放
     */
    public static final String TALTEDEX_ACTION_MUSIC_PAUSE = "com.taltedex.reader.music.pause";
    /**
     * 所有"音乐播放"的前缀
     */
    public static final String TALTEDEX_ACTION_MUSIC_INFO = "com.taltedex.reader.music.info";
    /**
     * 当前播放的时间
     */
    public static final String TALTEDEX_ACTION_MUSIC_DURATION = "com.taltedex.reader.music.duration";
    /**
     * 上一曲
     */
    public static final String TALTEDEX_ACTION_MUSIC_PRECIOUS = "com.taltedex.reader.music.precious";
    /**
     * 下一曲
     */
    public static final String TALTEDEX_ACTION_MUSIC_NEXT = "com.taltedex.reader.music.next";
    /**
     * 鬧鈴 停止
     */
    public static final String TALTEDEX_ACTION_MUSIC_RESET = "com.taltedex.reader.music.reset";

    /**
     * 设置闹铃
     */
    public static final String TALTEDEX_ACTION_MUSIC_SET_ALARM = "com.taltedex.reader.music.set.alarm";
    /**
     * 取消闹铃
     */
    public static final String TALTEDEX_ACTION_MUSIC_CANCEL_ALARM = "com.taltedex.reader.music.cancel.alarm";
    /**
     * 返回音乐播放消息
     */
    public static final String TALTEDEX_ACTION_RETURN_MUSIC_INFO = "com.taltedex.reader.return.music.info";
    /**
     * 播放时间控制
     */
    public static final String TALTEDEX_ACTION_MUSIC_SEEK_TO_POSICON = "com.taltedex.reader.music.seek.to.positon";
    /**
     * 闹铃停止语音
     */
    public static final String TALTEDEX_ACTION_ALARM_STOP_SPEECH = "com.taltedex.reader.alarm.stop.speech";
    /**
     * 闹铃停止音乐
     */
    public static final String TALTEDEX_ACTION_ALARM_STOP_MUSIC = "com.taltedex.reader.alarm.stop.music";
    /**
     * 语音播放结束
     */
    public static final String TALTEDEX_ACTION_SPEECH_FINISH = "com.taltedex.reader.speech.finish";
    /**
     * 语音播放失败
     */
    public static final String TALTEDEX_ACTION_SPEECH_FIAL = "com.taltedex.reader.speech.fial";

    /**
     * 设置播放方式
     */
    public static final String TALTEDEX_ACTION_MUSIC_PLAY_STYLE = "com.taltedex.reader.music.play.style";

    /**
     * 音频下载进度
     */
    public static final String TALTEDEX_ACTION_DOWNLOAD_PROGRESS = "com.taltedex.reader.download.progress";

}
