package com.taltedex.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * Activity helpers for the status bar colour and system bar visibility, hiding the soft keyboard,
 * scrolling a list item to the top, formatting play times and picking the reading background
 * colour; the window helpers act directly on the given activity's window and decor view.
 */
public class MyUtils {

    /**
     * 设置状态栏颜色；颜色为 0 时状态栏透明，内容铺到状态栏下
     */
    public static void initWindows(Activity activity, int color) {
        // Below Lollipop nothing happens, because setStatusBarColor does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag has to be cleared and bar backgrounds enabled, otherwise
            // setStatusBarColor shows no effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // With colour 0 the layout flags let content draw under the transparent bar; any other
            // colour leaves the visibility flags as they were.
            if (color == 0) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            window.setStatusBarColor(color);
        }
    }

    /**
     * 隐藏状态栏和导航栏（阅读时全屏）
     */
    public static void hideSystemUI(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing these flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemUI(Activity activity) {
        // Keeps the layout flags so content does not shift when the bars return; only the hiding
        // flags are dropped.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void hideSoftInputMethod(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (imm != null) {
            // Falls back to the decor view's token when no view has focus.
            imm.hideSoftInputFromWindow(view != null ? view.getWindowToken()
                    : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 把第 n 项滚到列表顶部
     */
    public static void MoveToPosition(LinearLayoutManager manager, RecyclerView recyclerView, int n) {
        manager.scrollToPositionWithOffset(n, 0);
        // An offset of 0 places item n at the top edge.
        manager.setStackFromEnd(false);
    }

    /**
     * 毫秒转为 "mm:ss"，满一小时为 "h:mm:ss"
     */
    public static String formatTime(long time) {
        // Negative times become 0 and the part below a second is dropped: 3725000 gives "1:02:05"
        // and 65000 gives "01:05".
        int seconds = (int) (Math.max(time, 0) / 1000);
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 阅读背景色（日、夜、护眼、羊皮纸；图片背景不经这里）
     */
    public static int getBgColor(Context context, int type) {
        // Types 1 to 4 pick the named themes; any other value gets the default colour.
        switch (type) {
            case 1:
                return Color.parseColor("#FFFFFF");
            case 2:
                return Color.parseColor("#1E1E1E");
            case 3:
                return Color.parseColor("#CCE8CF");
            case 4:
                return Color.parseColor("#E6D3A8");
            default:
                return Color.parseColor("#F5F0E1");
        }
    }
}
