/*
 * Reaches into a TabLayout's first child, its tab strip, and gives every tab an equal weighted
 * share of the width with fixed side margins. The margins are converted from dip to pixels once,
 * before the loop.
 */
package com.taltedex.reader.utils;

import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 调整 TabLayout 指示线的宽度：给每个标签左右留出边距
 */
public class TabLayoutHelper {

    public static void setIndicator(TabLayout tabLayout, int leftDip, int rightDip) {
        // Returns silently when no tabs have been added or the internal child is not a
        // LinearLayout, so the call must come after the tabs exist.
        if (tabLayout.getChildCount() == 0 || !(tabLayout.getChildAt(0) instanceof LinearLayout)) {
            return;
        }
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        int left = dip(tabLayout, leftDip);
        int right = dip(tabLayout, rightDip);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View child = tabStrip.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 splits the strip evenly, and the margins are then cut from
            // each share; for example, 10 dip at density 3 gives 30 px on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

    private static int dip(View view, int dip) {
        // applyDimension multiplies by the display density and the cast truncates, so 1 dip at
        // density 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                view.getResources().getDisplayMetrics());
    }
}
