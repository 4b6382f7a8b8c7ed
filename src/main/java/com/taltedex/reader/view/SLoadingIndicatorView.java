/*
 * Subclass that installs a LineScalePulseOutIndicator at construction, so layouts need no
 * setIndicator call.
 */
package com.taltedex.reader.view;

import android.content.Context;
import android.util.AttributeSet;

import com.wang.avi.indicators.LineScalePulseOutIndicator;

/**
 * 列表项里的小加载动画：自带指示器，显示时即转动（正在播放的曲目）
 */
public class SLoadingIndicatorView extends LoadingIndicatorView {

    public SLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public SLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed before layout, so the indicator gets its padded bounds from onSizeChanged.
        setIndicator(new LineScalePulseOutIndicator());
    }
}
