/*
 * Keeps one Paint and one lazily built, endlessly repeating linear ValueAnimator. Each animation
 * frame stores the animated value as the fraction and calls invalidateSelf, and draw(Canvas) hands
 * the shared paint to the subclass. Calling start again reuses the same animator, and stop only
 * cancels it.
 */
package com.wang.avi;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * 替身：AVLoadingIndicatorView 库的加载动画基类 (com.wang.avi.Indicator)。
 * 一个会动的 Drawable：start 后用 ValueAnimator 让 getFraction() 从 0 到 1 循环，每帧 invalidateSelf，
 * 子类在 draw(Canvas, Paint) 里按这个进度画出一帧。宿主 View 需 setCallback(this)、setBounds 并在 onDraw 里 draw。
 */
public abstract class Indicator extends Drawable implements Animatable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public Indicator() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    /** 画一帧，getFraction() 是当前的动画进度 */
    protected abstract void draw(Canvas canvas, Paint paint);

    /** 一个循环的毫秒数 */
    protected long getDuration() {
        return 1000;
    }

    protected float getFraction() {
        return fraction;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, paint);
    }

    @Override
    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(getDuration());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
