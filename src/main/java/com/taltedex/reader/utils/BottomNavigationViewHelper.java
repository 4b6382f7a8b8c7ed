/*
 * Two setters do the work: one keeps every label shown, the other stops items sliding sideways
 * when the selection changes.
 */
package com.taltedex.reader.utils;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * 底部导航：五个菜单项都显示文字，不做移位动画
 */
public class BottomNavigationViewHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        // design 28 提供了 labelVisibilityMode，无需反射
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
