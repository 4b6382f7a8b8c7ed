/*
 * Shows a bottom sheet of reading controls, and each change is written into the shared Config
 * instance before it is reported through SettingListener, when one is set. onCreate finds the
 * views and wires the clicks and the two seek bars. updateView repaints everything from Config
 * plus the dialog's own fields (show type, progress, font name), and onStart calls it so values
 * set before showing take effect. setShowType, setSeekBarProgress and setFontType may be called
 * before onCreate; until the views exist they only store the value. Background and page-mode
 * buttons are matched by their index in bgIds and modeIds, and that index is the value saved in
 * Config.
 */
package com.taltedex.reader.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Config;

import java.text.DecimalFormat;

/**
 * 阅读设置弹层：亮度、字号、字体、背景、翻页模式、自动翻页及速度、上下章、进度和更多。
 * 改动存进 Config，再通过 SettingListener 交给阅读页。
 */
public class ReadSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * Callbacks to the host page. Brightness, font size, background, page mode and speed are
     * reported after Config already holds the new value. changeTypeFace, changeProgress,
     * autoScroll, preChapter and more change nothing in Config here.
     */
    public interface SettingListener {
        void changeSystemBright(Boolean isSystem, float brightness);

        void changeFontSize(int fontSize);

        void changeTypeFace(Typeface typeface);

        void changeBookBg(int type);

        void changePageMode(int pageMode);

        void autoScroll(boolean autoScroll);

        /**
         * speedUp is true for the up button; the clamped speed itself is only in Config.
         */
        void changeSpeedState(boolean speedUp);

        /**
         * isPre is true for the previous-chapter button and false for the next one.
         */
        void preChapter(boolean isPre);

        void more();

        /**
         * progress is a fraction from 0 to 1 of the bar's PROGRESS_MAX steps.
         */
        void changeProgress(float progress);
    }

    /**
     * The font buttons step by 1 and clamp to 12..40; for example, 40 plus one gives 41, which
     * Math.min brings back to 40.
     */
    private static final int FONT_SIZE_MIN = 12;
    private static final int FONT_SIZE_MAX = 40;
    /**
     * The speed buttons step by 5 within 5..55, so 55 up stays 55 and 5 down stays 5.
     */
    private static final int SPEED_MIN = 5;
    private static final int SPEED_MAX = 55;
    /**
     * Resolution of the progress bar: 10000 steps give two decimal places of percent, so step 2537
     * shows 25.37%.
     */
    private static final int PROGRESS_MAX = 10000;

    private final Config config;
    private SettingListener mSettingListener;
    /**
     * Together these pick which of the three panels updateView shows.
     */
    private boolean isAutoScroll;
    private boolean isProgress;
    /**
     * A fraction from 0 to 1 that is shown in tvProgress; it is kept here so it survives until the
     * views exist.
     */
    private float progress;
    private String fontName;

    private View llSetting;
    private View llAuto;
    private View llProgress;
    private SeekBar sbBrightness;
    private TextView tvSystemBrightness;
    private TextView tvFontSize;
    private TextView tvFont;
    private TextView tvSpeed;
    private SeekBar sbProgress;
    private TextView tvProgress;
    /**
     * Order matters: the index of an id is the background type that is saved in Config and
     * compared in updateView.
     */
    private final int[] bgIds = {R.id.tv_bg_0, R.id.tv_bg_1, R.id.tv_bg_2, R.id.tv_bg_3, R.id.tv_bg_4, R.id.tv_bg_5};
    /**
     * The same holds for page modes: the index equals the value passed to config.setPageMode.
     */
    private final int[] modeIds = {R.id.tv_simulation, R.id.tv_cover, R.id.tv_slide, R.id.tv_none};

    public ReadSettingDialog(Context context) {
        super(context, R.style.read_setting_dialog);
        config = Config.getInstance();
        // The font label starts from Config, and setFontType can replace it later.
        fontName = config.getFontName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_read_setting);
        Window window = getWindow();
        // Docks the window at the bottom, full width and as tall as its content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        llSetting = findViewById(R.id.ll_setting);
        llAuto = findViewById(R.id.ll_auto);
        llProgress = findViewById(R.id.ll_progress);
        sbBrightness = (SeekBar) findViewById(R.id.sb_brightness);
        tvSystemBrightness = (TextView) findViewById(R.id.tv_system_brightness);
        tvFontSize = (TextView) findViewById(R.id.tv_font_size);
        tvFont = (TextView) findViewById(R.id.tv_font);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
        sbProgress = (SeekBar) findViewById(R.id.sb_progress);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        int[] clickIds = {R.id.tv_system_brightness, R.id.tv_font_down, R.id.tv_font_up, R.id.tv_font,
                R.id.tv_auto_read, R.id.tv_more, R.id.tv_speed_down, R.id.tv_speed_up, R.id.tv_auto_stop,
                R.id.tv_pre_chapter, R.id.tv_next_chapter};
        // Every listed view must exist in the layout, because the result of findViewById is used
        // without a null check.
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : bgIds) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : modeIds) {
            findViewById(id).setOnClickListener(this);
        }

        sbBrightness.setMax(100);
        // Config's light holds the 0.01..1 value that this bar writes, shown here on a 0..100
        // scale.
        sbBrightness.setProgress((int) (config.getLight() * 100));
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags count, so setProgress calls made in code never switch brightness
                // to manual.
                if (fromUser) {
                    // Math.max keeps light above zero: value 0 gives 0.01, and value 73 gives
                    // 0.73.
                    float light = Math.max(1, value) / 100f;
                    config.setSystemLight(false);
                    config.setLight(light);
                    updateView();
                    if (mSettingListener != null) {
                        mSettingListener.changeSystemBright(false, light);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbProgress.setMax(PROGRESS_MAX);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // While the user drags, only the label follows; the reader is told once, on
                // release.
                if (fromUser) {
                    progress = value * 1f / PROGRESS_MAX;
                    showProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSettingListener != null) {
                    // Sends the bar's position as a fraction, so step 5000 arrives as 0.5.
                    mSettingListener.changeProgress(seekBar.getProgress() * 1f / PROGRESS_MAX);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paints current Config values and anything stored by the setters before the dialog was
        // shown.
        updateView();
    }

    public void setSettingListener(SettingListener settingListener) {
        mSettingListener = settingListener;
    }

    /**
     * @param isAutoScroll 自动翻页中：只显示速度和停止
     * @param isProgress   只显示章节进度
     */
    public void setShowType(boolean isAutoScroll, boolean isProgress) {
        this.isAutoScroll = isAutoScroll;
        this.isProgress = isProgress;
        // Before onCreate the views are null, and the stored flags are applied later by onStart's
        // updateView.
        if (llSetting != null) {
            updateView();
        }
    }

    public void setSeekBarProgress(float progress) {
        this.progress = progress;
        if (sbProgress != null) {
            // The cast truncates, so 0.12345 becomes step 1234.
            sbProgress.setProgress((int) (progress * PROGRESS_MAX));
            showProgress();
        }
    }

    public void setFontType(String fontName) {
        this.fontName = fontName;
        if (tvFont != null) {
            tvFont.setText(fontName);
        }
    }

    private void showProgress() {
        // The pattern #0.00 keeps at least one integer digit and two decimals: 0.005 shows 0.50%,
        // and 1 shows 100.00%.
        tvProgress.setText(new DecimalFormat("#0.00").format(progress * 100) + "%");
    }

    private void updateView() {
        // Auto scroll takes precedence: with both flags true only llAuto shows, and with both
        // false only llSetting shows.
        llAuto.setVisibility(isAutoScroll ? View.VISIBLE : View.GONE);
        llProgress.setVisibility(!isAutoScroll && isProgress ? View.VISIBLE : View.GONE);
        llSetting.setVisibility(!isAutoScroll && !isProgress ? View.VISIBLE : View.GONE);
        tvSystemBrightness.setSelected(config.isSystemLight());
        // The size is shown as a whole number, dropping any fraction from Config.
        tvFontSize.setText(String.valueOf((int) config.getFontSize()));
        tvFont.setText(fontName);
        tvSpeed.setText(String.valueOf(config.getAutoScrollSpeed()));
        // Marks only the button whose index equals the saved type; none is marked if the type is
        // outside the array.
        for (int i = 0; i < bgIds.length; i++) {
            findViewById(bgIds[i]).setSelected(config.getBookBgType() == i);
        }
        for (int i = 0; i < modeIds.length; i++) {
            findViewById(modeIds[i]).setSelected(config.getPageMode() == i);
        }
        sbProgress.setProgress((int) (progress * PROGRESS_MAX));
        showProgress();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Background and page-mode clicks are handled first and return, so they reach Config even
        // when no listener is set.
        for (int i = 0; i < bgIds.length; i++) {
            if (id == bgIds[i]) {
                config.setBookBg(i);
                updateView();
                if (mSettingListener != null) {
                    mSettingListener.changeBookBg(i);
                }
                return;
            }
        }
        for (int i = 0; i < modeIds.length; i++) {
            if (id == modeIds[i]) {
                config.setPageMode(i);
                updateView();
                if (mSettingListener != null) {
                    mSettingListener.changePageMode(i);
                }
                return;
            }
        }
        // Every other button needs a listener; without one it changes nothing, not even Config.
        if (mSettingListener == null) {
            return;
        }
        // These are read before the switch so the speed and size branches step from the stored
        // values.
        int speed = config.getAutoScrollSpeed();
        int fontSize = (int) config.getFontSize();
        switch (id) {
            case R.id.tv_system_brightness:
                // Turning system mode off passes config.getLight(), the last value the bar wrote.
                boolean system = !config.isSystemLight();
                config.setSystemLight(system);
                updateView();
                mSettingListener.changeSystemBright(system, config.getLight());
                break;
            case R.id.tv_font_down:
            case R.id.tv_font_up:
                fontSize = Math.max(FONT_SIZE_MIN, Math.min(FONT_SIZE_MAX, fontSize + (id == R.id.tv_font_up ? 1 : -1)));
                config.setFontSize(fontSize);
                updateView();
                mSettingListener.changeFontSize(fontSize);
                break;
            case R.id.tv_font:
                // Passes the current Typeface; fontName and its label change only through
                // setFontType.
                mSettingListener.changeTypeFace(config.getTypeface());
                break;
            case R.id.tv_auto_read:
                mSettingListener.autoScroll(true);
                break;
            case R.id.tv_auto_stop:
                mSettingListener.autoScroll(false);
                break;
            case R.id.tv_speed_down:
            case R.id.tv_speed_up:
                boolean up = id == R.id.tv_speed_up;
                config.setAutoScrollSpeed(Math.max(SPEED_MIN, Math.min(SPEED_MAX, speed + (up ? 5 : -5))));
                updateView();
                mSettingListener.changeSpeedState(up);
                break;
            case R.id.tv_pre_chapter:
                mSettingListener.preChapter(true);
                break;
            case R.id.tv_next_chapter:
                mSettingListener.preChapter(false);
                break;
            case R.id.tv_more:
                mSettingListener.more();
                break;
        }
    }
}
