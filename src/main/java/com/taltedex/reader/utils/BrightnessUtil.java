/*
 * Reads the system brightness and sets brightness for one activity window only, leaving the system
 * setting unchanged.
 */
package com.taltedex.reader.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public class BrightnessUtil {

    /**
     * 系统屏幕亮度，0 到 255
     */
    public static int getScreenBrightness(Activity activity) {
        try {
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is reported as full brightness.
            return 255;
        }
    }

    /**
     * 设置本窗口的亮度：0 到 1 的比例，或 0 到 255 的系统亮度值
     */
    public static void setBrightness(Activity activity, float brightness) {
        // Values up to 1 are ratios, so exactly 1 means full, not 1/255; 128 becomes about 0.502,
        // and the result is clamped to 0.01..1.
        if (brightness > 1) {
            brightness = brightness / 255f;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = Math.max(0.01f, Math.min(brightness, 1f));
        activity.getWindow().setAttributes(lp);
    }
}
