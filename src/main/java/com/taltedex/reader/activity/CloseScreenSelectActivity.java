/*
 * Lets the user pick one of four screen-off intervals. The choice is saved through
 * SettingSharePreference and marked with one of four check ImageViews. On creation the stored
 * value is read and its mark shown. Each row tap hides all the marks, stores the matching
 * CloseScreenBean constant and shows that row's mark. StatService tracking is tied to onResume and
 * onPause.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.entities.CloseScreenBean;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.MyUtils;

/**
 * 息屏时间界面
 */
public class CloseScreenSelectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Check marks for the four rows, in the same order as the CLOSE_SCREEN_ONE to
     * CLOSE_SCREEN_FOUR constants; only one should be visible at a time.
     */
    protected ImageView oneView;
    protected ImageView twoView;
    protected ImageView threeView;
    protected ImageView fourView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_screen_select);
        // 设置状态栏的颜色
        MyUtils.initWindows(CloseScreenSelectActivity.this, Color.parseColor("#08b294"));
        initId();
        initData();
    }

    private void initId() {

        findViewById(R.id.close_screen_return).setOnClickListener(this);
        findViewById(R.id.close_screen_interval_one).setOnClickListener(this);
        findViewById(R.id.close_screen_interval_two).setOnClickListener(this);
        findViewById(R.id.close_screen_interval_three).setOnClickListener(this);
        findViewById(R.id.close_screen_interval_four).setOnClickListener(this);

        oneView = (ImageView) findViewById(R.id.close_screen_one_view);
        twoView = (ImageView) findViewById(R.id.close_screen_two_view);
        threeView = (ImageView) findViewById(R.id.close_screen_three_view);
        fourView = (ImageView) findViewById(R.id.close_screen_four_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initData() {
        // The stored value picks which mark is shown. A value that matches none of the four
        // constants falls back to the first row.
        String closeScreen = SettingSharePreference.getCloseScreen(CloseScreenSelectActivity.this);
        setSelectView(closeScreen);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_screen_return:
                finish();
                break;
            case R.id.close_screen_interval_one:
                // All marks are hidden first, or the previous choice would stay marked beside the
                // new one.
                recoverView();
                // The choice is written as soon as a row is tapped, so leaving the screen needs no
                // confirmation to keep it.
                SettingSharePreference.putCloseScreen(CloseScreenSelectActivity.this, CloseScreenBean.CLOSE_SCREEN_ONE);
                oneView.setVisibility(View.VISIBLE);
                break;
            case R.id.close_screen_interval_two:
                recoverView();
                SettingSharePreference.putCloseScreen(CloseScreenSelectActivity.this, CloseScreenBean.CLOSE_SCREEN_TWO);
                twoView.setVisibility(View.VISIBLE);
                break;
            case R.id.close_screen_interval_three:
                recoverView();
                SettingSharePreference.putCloseScreen(CloseScreenSelectActivity.this, CloseScreenBean.CLOSE_SCREEN_THREE);
                threeView.setVisibility(View.VISIBLE);
                break;
            case R.id.close_screen_interval_four:
                recoverView();
                SettingSharePreference.putCloseScreen(CloseScreenSelectActivity.this, CloseScreenBean.CLOSE_SCREEN_FOUR);
                fourView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each mark's space in the layout, so the rows do not shift
     * when the selection moves.
     */
    private void recoverView() {
        oneView.setVisibility(View.INVISIBLE);
        twoView.setVisibility(View.INVISIBLE);
        threeView.setVisibility(View.INVISIBLE);
        fourView.setVisibility(View.INVISIBLE);
    }

    private void setSelectView(String type) {
        // A String switch compares the value with equals against the constants. For example, a
        // stored CLOSE_SCREEN_THREE shows threeView, while an unknown value reaches default and
        // shows oneView. This method only turns one mark on and hides none; it is called only from
        // initData.
        switch (type) {
            case CloseScreenBean.CLOSE_SCREEN_ONE:
                oneView.setVisibility(View.VISIBLE);
                break;
            case CloseScreenBean.CLOSE_SCREEN_TWO:
                twoView.setVisibility(View.VISIBLE);
                break;
            case CloseScreenBean.CLOSE_SCREEN_THREE:
                threeView.setVisibility(View.VISIBLE);
                break;
            case CloseScreenBean.CLOSE_SCREEN_FOUR:
                fourView.setVisibility(View.VISIBLE);
                break;
            default:
                oneView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
