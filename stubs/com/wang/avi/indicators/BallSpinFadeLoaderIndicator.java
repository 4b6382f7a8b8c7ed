/*
 * Draws eight circles evenly on a ring, shrinking and fading each one by how far it lags behind
 * the moving lead.
 */
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.wang.avi.Indicator;

/**
 * 替身：AVLoadingIndicatorView 库的 BallSpinFadeLoaderIndicator。
 * 八个小球排成一圈，亮点绕圈转动，其余的依次变小变淡。
 */
public class BallSpinFadeLoaderIndicator extends Indicator {

    private static final int COUNT = 8;

    @Override
    protected void draw(Canvas canvas, Paint paint) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        float ball = size / 10f;
        float radius = size / 2f - ball;
        int alpha = paint.getAlpha();
        for (int i = 0; i < COUNT; i++) {
            // 第 i 个球离亮点多远（0..1），越远越小越淡
            float lag = (getFraction() * COUNT - i + COUNT) % COUNT / COUNT;
            float scale = 1f - 0.6f * lag;
            double angle = 2 * Math.PI * i / COUNT;
            paint.setAlpha((int) (alpha * (1f - 0.7f * lag)));
            canvas.drawCircle(b.exactCenterX() + radius * (float) Math.cos(angle),
                    b.exactCenterY() + radius * (float) Math.sin(angle), ball * scale, paint);
        }
        paint.setAlpha(alpha);
    }
}
