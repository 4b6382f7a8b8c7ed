/*
 * Saves reader and speech-player settings in one private SharedPreferences file behind a
 * process-wide singleton; createConfig must run before getInstance, which returns null until then.
 * Each setter saves through apply(), which updates the in-memory preferences at once and writes to
 * disk in the background. Typeface, font size, font name and brightness are also cached in fields
 * and read from the file only while the cache is empty. The other getters read the file on every
 * call, with a field or a literal as the default for a missing key.
 */
package com.taltedex.reader.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.StringUtil;

public class Config {
    /**
     * The file name and the keys below must stay unchanged, or settings saved by earlier runs are
     * no longer found.
     */
    private static final String SP_NAME = "config";
    private static final String FONT_NAME_KEY = "fontName";
    private static final String LIGHT_KEY = "light";
    private static final String SYSTEM_LIGHT_KEY = "systemlight";
    private static final String FONT_SIZE_KEY = "fontsize";
    private static final String FONT_TYPE_KEY = "fonttype";
    private static final String PAGE_MODE_KEY = "pagemode";
    private static final String AUTO_SPEED_KEY = "auto_speed";
    private static final String BOOK_BG_KEY = "bookbg";
    private static final String NIGHT_KEY = "night";
    private static final String LINE_SPACING_EXTRA = "lineSpacingExtra";
    private static final String REST_TIME = "restTime";//定时器
    private static final String CLOSE_SCREEN_TIME = "closeScreenTime";//息屏
    private static final String VOICE_TYPE = "voice_type";// 播放器 声源
    private static final String VOICE_SPEED = "voice_speed";// 播放器 语速
    private static final String READING_RATE = "reading_rate"; // 播放器 节奏

    public static final int PAGE_MODE_SIMULATION = 0;
    public static final int PAGE_MODE_COVER = 1;
    public static final int PAGE_MODE_SLIDE = 2;
    public static final int PAGE_MODE_NONE = 3;

    // 静止、日、夜、护眼、羊皮纸
    public static final int BOOK_BG_DEFAULT = 0;
    public static final int BOOK_BG_1 = 1;
    public static final int BOOK_BG_2 = 2;
    public static final int BOOK_BG_3 = 3;
    public static final int BOOK_BG_4 = 4;
    public static final int BOOK_BG_5 = 5;

    /**
     * The single instance; only createConfig assigns it, and both accessors are synchronized on
     * the class.
     */
    private static Config config;
    private SharedPreferences sp;
    private Typeface typeface;
    /**
     * 0 marks the size as not yet read; getFontSize loads it from the file while it stays 0.
     */
    private float mFontSize = 0;
    private Context mContext;
    private String fontName;
    /**
     * Brightness uses the same 0 marker and is loaded by getLight.
     */
    private float light = 0;
    /**
     * These five fields are only defaults handed to getInt or getFloat; once a key is saved, the
     * stored value is returned instead.
     */
    private int autoScrollSpeed = 45;
    private float lineSpacingExtra = 35F;
    private int restTime = 30;//定时器
    private int closeScreenTime = 0;//息屏
    private int readingRate = 55; // 播放器 节奏

    private Config(Context context) {
        // Holding the application context keeps this long-lived singleton from pinning the
        // caller's Activity.
        mContext = context.getApplicationContext();
        sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty path stands for the system default font; getTypeface(String) maps it to
     * Typeface.DEFAULT.
     */
    public static final String FONTTYPE_DEFAULT = "";

    public static synchronized Config getInstance() {
        return config;
    }

    public static synchronized Config createConfig(Context context) {
        // On later calls the context argument is ignored and the first instance is returned.
        if (config == null) {
            config = new Config(context);
        }
        return config;
    }


    /**
     * 页面切换效果 activity
     */
    public int getPageMode() {
        return sp.getInt(PAGE_MODE_KEY, PAGE_MODE_SIMULATION);
    }

    public void setPageMode(int pageMode) {
        // Any int is stored as given; the value is not checked against the four PAGE_MODE values.
        sp.edit().putInt(PAGE_MODE_KEY, pageMode).apply();

    }

    /**
     * 书籍背景
     */

    public int getBookBgType() {
        return sp.getInt(BOOK_BG_KEY, BOOK_BG_DEFAULT);
    }

    public void setBookBg(int type) {
        sp.edit().putInt(BOOK_BG_KEY, type).apply();
    }

    public Typeface getTypeface() {
        // Built from the saved path on first use; setTypefacePath refreshes this cache, so later
        // calls skip file access.
        if (this.typeface == null) {
            String typePath = sp.getString(FONT_TYPE_KEY, FONTTYPE_DEFAULT);
            typeface = getTypeface(typePath);
        }
        return typeface;
    }

    /**
     * 获取字体路径
     */
    public String getTypefacePath() {
        return sp.getString(FONT_TYPE_KEY, FONTTYPE_DEFAULT);
    }

    /**
     * 字体路径转换Typeface
     */
    public Typeface getTypeface(String typeFacePath) {
        Typeface mTypeface = null;
        // typeFacePath must be non-null, because equals is called on it directly.
        if (typeFacePath.equals(FONTTYPE_DEFAULT)) {
            mTypeface = Typeface.DEFAULT;
        } else {
            try {
                // A non-empty path is loaded only when FileUtils reports that the file exists. A
                // missing file or any exception thrown while loading falls back to
                // Typeface.DEFAULT.
                if (!StringUtil.isNullOrEmpty(typeFacePath) && FileUtils.hasFile(typeFacePath)) {
                    mTypeface = Typeface.createFromFile(typeFacePath);
                } else {
                    mTypeface = Typeface.DEFAULT;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mTypeface = Typeface.DEFAULT;
            }
        }
        return mTypeface;
    }

    public void setTypefacePath(String typefacePath) {
        // The cache changes before the path is saved, so getTypeface() returns the new font right
        // away.
        this.typeface = getTypeface(typefacePath);
        sp.edit().putString(FONT_TYPE_KEY, typefacePath).apply();
    }

    public float getFontSize() {
        // Because 0 is the unread marker, a stored size of 0 would be read again on every call;
        // the file default is 18.
        if (mFontSize == 0) {
            mFontSize = sp.getFloat(FONT_SIZE_KEY, 18f);
        }
        return mFontSize;
    }

    public void setFontSize(float fontSize) {
        this.mFontSize = fontSize;
        sp.edit().putFloat(FONT_SIZE_KEY, fontSize).apply();
    }

    public String getFontName() {
        // A null or empty cache triggers a read; with no saved value, the system-font label is
        // returned.
        if (StringUtil.isNullOrEmpty(fontName)) {
            fontName = sp.getString(FONT_NAME_KEY, "系统字体");
        }
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        sp.edit().putString(FONT_NAME_KEY, fontName).apply();
    }

    public boolean getDayOrNight() {
        return sp.getBoolean(NIGHT_KEY, false);
    }

    public void setDayOrNight(boolean isNight) {
        sp.edit().putBoolean(NIGHT_KEY, isNight).apply();
    }

    public Boolean isSystemLight() {
        return sp.getBoolean(SYSTEM_LIGHT_KEY, true);
    }

    public void setSystemLight(Boolean isSystemLight) {
        // The Boolean argument is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        sp.edit().putBoolean(SYSTEM_LIGHT_KEY, isSystemLight).apply();
    }

    public float getLight() {
        if (light == 0) {
            // With no saved key this yields 0.1, which then stays cached.
            light = sp.getFloat(LIGHT_KEY, 0.1f);
        }
        return light;
    }

    public void setLight(float light) {
        this.light = light;
        sp.edit().putFloat(LIGHT_KEY, light).apply();
    }

    /**
     * 自动翻页：滚动速度
     */
    public void setAutoScrollSpeed(int speed) {
        this.autoScrollSpeed = speed;
        sp.edit().putInt(AUTO_SPEED_KEY, speed).apply();
    }

    public int getAutoScrollSpeed() {
        return sp.getInt(AUTO_SPEED_KEY, autoScrollSpeed);
    }

    /**
     * 行间距
     */
    public void setLineSpacingExtra(float lineSpacingExtra) {
        this.lineSpacingExtra = lineSpacingExtra;
        sp.edit().putFloat(LINE_SPACING_EXTRA, lineSpacingExtra).apply();
    }

    public float getLineSpacingExtra() {
        return sp.getFloat(LINE_SPACING_EXTRA, lineSpacingExtra);
    }

    /**
     * 定时器
     */
    public void setRestTime(int restTime) {
        this.restTime = restTime;
        sp.edit().putInt(REST_TIME, restTime).apply();
    }

    public int geRestTime() {
        return sp.getInt(REST_TIME, restTime);
    }

    public void setCloseScreenTime(int closeScreenTime) {
        this.closeScreenTime = closeScreenTime;
        sp.edit().putInt(CLOSE_SCREEN_TIME, closeScreenTime).apply();
    }

    public int getCloseScreenTime() {
        return sp.getInt(CLOSE_SCREEN_TIME, closeScreenTime);
    }

    /**
     * 朗读节奏
     */
    public void setReadingRate(int readingRate) {
        this.readingRate = readingRate;
        sp.edit().putInt(READING_RATE, readingRate).apply();
    }

    public int getReadingRate() {
        return sp.getInt(READING_RATE, readingRate);
    }

    public void setVoiceType(int voiceType) {
        sp.edit().putInt(VOICE_TYPE, voiceType).apply();
    }

    public int getVoiceType() {
        // Voice type and voice speed have no backing field; their defaults are the literals 1 and
        // 5.
        return sp.getInt(VOICE_TYPE, 1);
    }

    public void setVoiceSpeed(int voiceSpeed) {
        sp.edit().putInt(VOICE_SPEED, voiceSpeed).apply();
    }

    public int getVoicSpeed() {
        return sp.getInt(VOICE_SPEED, 5);
    }


}
