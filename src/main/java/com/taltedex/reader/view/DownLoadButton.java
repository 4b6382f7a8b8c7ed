/*
 * A TextView whose state index picks the background colour, text colour and label from parallel
 * tables. In state 1 the label is formatted with the progress value, and onDraw paints a lighter
 * bar beneath the text that is proportional to it. Clicks report the current state to a single
 * listener, which decides the next state and calls setState.
 */
package com.taltedex.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.taltedex.reader.R;

/**
 * 下载按钮：0 下载，1 下载中（显示百分比与进度条），2 使用，3 使用中
 */
public class DownLoadButton extends TextView {

    /**
     * Both tables are indexed by state, so setState accepts only 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] BG_COLORS = {0xFF3F8FD2, 0xFFB9D6EF, 0xFF08B294, 0xFFBDBDBD};
    private static final int[] TEXT_COLORS = {Color.WHITE, 0xFF1F4F7A, Color.WHITE, 0xFF424242};

    private int state = 0;
    private int progress = 0;
    private final Paint progressPaint = new Paint();
    private OnDownLoadButtonClickListener listener;

    public interface OnDownLoadButtonClickListener {
        void onClick(View view, int curState);
    }

    public DownLoadButton(Context context) {
        this(context, null);
    }

    public DownLoadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        progressPaint.setColor(0xFF7FB3E0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v, state);
                }
            }
        });
        // This runs after the paint colour and click listener are set, so a new button starts with
        // the first state's colours and label.
        setState(0);
    }

    public void setOnDownLoadButtonClickListener(OnDownLoadButtonClickListener listener) {
        this.listener = listener;
    }

    public void setDownLoadProgress(int progress) {
        // The value is clamped to 0..100. The label and bar refresh only while downloading; in
        // other states the value is kept for the next setState(1).
        this.progress = Math.max(0, Math.min(100, progress));
        if (state == 1) {
            setState(1);
        }
    }

    public void setState(int state) {
        this.state = state;
        setBackgroundColor(BG_COLORS[state]);
        setTextColor(TEXT_COLORS[state]);
        switch (state) {
            case 0:
                setText(R.string.font_download);
                break;
            case 1:
                setText(getContext().getString(R.string.font_downloading, progress));
                break;
            case 2:
                setText(R.string.font_use);
                break;
            case 3:
                setText(R.string.font_in_use);
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 1) {
            // The bar is drawn before super.onDraw so the text stays on top; for example, a width
            // of 300 at 40 percent fills 120 px.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
