/*
 * Hosts a drawable Indicator. The view registers itself as the drawable's callback, keeps its
 * bounds matched to the padded view size and draws it in onDraw. If the indicator is Animatable,
 * it is started or stopped as visibility, show/hide and window detachment change.
 */
package com.taltedex.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.wang.avi.Indicator;

/**
 * 加载动画：画出所设的 Indicator，show 时转动，hide 时停下并隐藏
 */
public class LoadingIndicatorView extends View {

    private Indicator mIndicator;

    public LoadingIndicatorView(Context context) {
        super(context);
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(Indicator indicator) {
        // The old indicator is detached and stopped so it no longer invalidates this view.
        if (mIndicator != null) {
            mIndicator.setCallback(null);
            stopAnimation();
        }
        mIndicator = indicator;
        if (indicator != null) {
            indicator.setCallback(this);
            // These bounds ignore padding and are zero before layout; onSizeChanged later replaces
            // them with the padded size.
            indicator.setBounds(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    public Indicator getIndicator() {
        return mIndicator;
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void hide() {
        stopAnimation();
        setVisibility(GONE);
    }

    private void startAnimation() {
        if (mIndicator instanceof Animatable) {
            ((Animatable) mIndicator).start();
        }
    }

    private void stopAnimation() {
        if (mIndicator instanceof Animatable) {
            ((Animatable) mIndicator).stop();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIndicator != null) {
            mIndicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the indicator's invalidation requests would be rejected and its animation
        // frames would not be redrawn.
        return who == mIndicator || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndicator != null) {
            mIndicator.draw(canvas);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks the ancestors, so a visible view under a hidden parent stays
        // stopped.
        if (visibility == VISIBLE && isShown()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
