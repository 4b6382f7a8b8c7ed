/*
 * Reads and writes system screen settings (sleep timeout, brightness mode and brightness) through
 * the application context's content resolver. Each setter writes its value and then calls
 * notifyChange on that setting's URI, so observers registered on it are told at once. When a
 * setting is missing, getters return a fallback instead: 0 for the timeout, and -1 for mode and
 * brightness.
 */
package com.taltedex.reader.utils;

import android.net.Uri;
import android.provider.Settings;

/**
 * 设置页面与屏幕相关的
 */
public class SettingScreenUtils {

	// 获取屏幕的休眠时间
	public static float getDormant() {

		float value = 0;
		try {
			// The int millisecond value is widened to float. setDormant casts it back to int,
			// dropping any fraction.
			value = Settings.System.getInt(
					AppContext.getContext().getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return value;

	}

	// 设置屏幕的休眠时间（毫秒），需要修改系统设置的权限
	public static void setDormant(float value) {
		try {
			Settings.System.putInt(AppContext.getContext().getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, (int) value);
			Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
			AppContext.getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取屏幕的亮度模式
	public static int getScreenMode() {

		int value = -1;
		try {
			value = Settings.System.getInt(AppContext.getContext()
					.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	// 获取屏幕的亮度
	public static int getScreenBrightness() {

		int value = -1;

		try {
			value = Settings.System.getInt(
					AppContext.getContext().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	// 设置屏幕的亮度模式
	public static void setScreenMode(int value) {

		try {
			Settings.System.putInt(AppContext.getContext().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, value);
			Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
			AppContext.getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置屏幕的亮度
	public static void setScreenBrightness(int value) {
		// There is no try block here, so an exception from the write reaches the caller, unlike in
		// the other setters.
		Settings.System.putInt(
				AppContext.getContext().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, value);
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		AppContext.getContext().getContentResolver().notifyChange(uri, null);
	}

}
