/*
 * Draws five rounded bars with equal gaps; each bar's height follows a sine that is delayed by its
 * distance from the centre.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.wang.avi.Indicator;

/**
 * 替身：AVLoadingIndicatorView 库的 LineScalePulseOutIndicator。
 * 五根竖线，从中间向两边依次伸长又缩短。
 */
public class LineScalePulseOutIndicator extends Indicator {

    private static final int COUNT = 5;
    private final RectF line = new RectF();

    @Override
    protected void draw(Canvas canvas, Paint paint) {
        Rect b = getBounds();
        float width = b.width() / (COUNT * 2f - 1);
        for (int i = 0; i < COUNT; i++) {
            // 中间一根先动，向外每根晚一步
            float phase = getFraction() - Math.abs(i - COUNT / 2) * 0.15f;
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * phase));
            float half = b.height() * scale / 2f;
            float left = b.left + i * 2 * width;
            line.set(left, b.exactCenterY() - half, left + width, b.exactCenterY() + half);
            canvas.drawRoundRect(line, width / 2f, width / 2f, paint);
        }
    }
}
