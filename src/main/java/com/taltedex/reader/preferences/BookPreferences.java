/*
 * Stores reading state in the private book_preference file: the current book and voice-book ids,
 * the saved system screen-off timeout, whether voice playback is on, and the voice stop time. Each
 * instance opens the file in its constructor. Every setter writes one key and saves it
 * synchronously with commit(). Each getter returns a fixed default when its key is missing.
 */
package com.taltedex.reader.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class BookPreferences {

	private static final String name="book_preference";
	private SharedPreferences pref;
	
	
	
	/** 正在阅读的书籍 */
	private static final String READING_BOOK = "reading_book";
	
	/** 正在阅读的听书书籍 */
	private static final String READING_VOICE_BOOK = "reading_voice_book";
	
	/**  系统原始的息屏时间	 */
	private static final String SYSTEM_SCREEN_OFF_TIMEOUT = "screenn_off_timeout";
	
	/**  是否正在播放听书	 */
	private static final String VOICE_PLAYING = "voice_playing";
	
	/**  听书定时关闭的时间	 */
	private static final String VOICE_ALARM_TIME = "voice_alarm_time";
	
	public BookPreferences(Context context) {
		this.pref=context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public void clear(){
		// Wipes every key in the book_preference file, not only the five below, because all
		// instances share that one file name.
		pref.edit().clear().commit();
	}
	
	/**
	 * 设置正在阅读的书籍
	 * @param uuid
	 */
	public void setReadingBook(String uuid){
		pref.edit().putString(READING_BOOK, uuid).commit();
	}
	
	/**
	 * 获取正在阅读的书籍
	 * @return
	 */
	public String getReadingBook(){
		return pref.getString(READING_BOOK, "");
	}
	
	/**
	 * 设置正在阅读的听书书籍
	 * @param uuid
	 */
	public void setReadingVoiceBook(String uuid){
		pref.edit().putString(READING_VOICE_BOOK, uuid).commit();
	}
	
	/**
	 * 获取正在阅读的听书书籍
	 * @return
	 */
	public String getReadingVoiceBook(){
		return pref.getString(READING_VOICE_BOOK, "");
	}
	
	/**
	 * 设置系统原始的息屏时间
	 * @param timeout
	 */
	public void setSystemScreenOffTimeout(float timeout) {
		pref.edit().putFloat(SYSTEM_SCREEN_OFF_TIMEOUT, timeout).commit();
	}
	
	/**
	 * 获取系统原始的息屏时间
	 * @return
	 */
	public float getSystemScreenOffTimeout(){
		// Returns -1f when no timeout has been saved, so callers can tell an unsaved value from a
		// stored one.
		return pref.getFloat(SYSTEM_SCREEN_OFF_TIMEOUT, -1f);
	}
	
	/**
	 * 设置是否正在播放听书
	 * @param isPlaying
	 */
	public void setVoicePlaying(boolean isPlaying){
		pref.edit().putBoolean(VOICE_PLAYING, isPlaying).commit();
	}
	
	/**
	 * 获取是否正在播放听书
	 * @return
	 */
	public boolean getVoicePlaying(){
		return pref.getBoolean(VOICE_PLAYING, false);
	}
	
	
	/**
	 * 设置听书定时关闭的时间
	 * @param timeMillion
	 */
	public void setVoiceAlarmTime(long timeMillion){
		pref.edit().putLong(VOICE_ALARM_TIME, timeMillion).commit();
	}
	
	/**
	 * 获取听书定时关闭的时间
	 * @return
	 */
	public long getVoiceAlarmTime(){
		return pref.getLong(VOICE_ALARM_TIME, 0);
	}
}
