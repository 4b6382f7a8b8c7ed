/*
 * Lets the user pick one of four rest intervals and keeps the choice in SettingSharePreference. On
 * creation it wires the click handlers, then marks the saved interval. Each interval click clears
 * all four check images, saves the matching RestBean value at once, and shows that row's image.
 * The four ImageView fields are shared state filled by initId, so initId must run before initData
 * or any click handler.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.entities.RestBean;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.MyUtils;

public class RestSelectActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_select);

        MyUtils.initWindows(this, Color.parseColor("#08b294"));

        // Order matters: initData calls setSelectView, which uses the ImageView fields that initId
        // assigns.
        initId();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the StatService.onPause call in onPause, so every resume of this screen has
        // a matching pause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    //初始化id
    private void initId() {
        findViewById(R.id.rest_return).setOnClickListener(this);
        findViewById(R.id.rest_interval_one).setOnClickListener(this);
        findViewById(R.id.rest_interval_two).setOnClickListener(this);
        findViewById(R.id.rest_interval_three).setOnClickListener(this);
        findViewById(R.id.rest_interval_four).setOnClickListener(this);
        oneView = (ImageView) findViewById(R.id.rest_one_view);
        twoView = (ImageView) findViewById(R.id.rest_two_view);
        threeView = (ImageView) findViewById(R.id.rest_three_view);
        fourView = (ImageView) findViewById(R.id.rest_four_view);
    }

    //初始化数据
    private void initData() {
        // The string is passed straight to a String switch, which throws NullPointerException on
        // null, so getRest must return a non-null value.
        String rest = SettingSharePreference.getRest(this);
        setSelectView(rest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rest_interval_four:
                // Clearing first keeps exactly one marker visible; without it the previously
                // chosen row would stay checked as well.
                recoverView();
                SettingSharePreference.putRest(this, RestBean.REST_FOUR);
                fourView.setVisibility(View.VISIBLE);
                break;
            case R.id.rest_interval_one:
                recoverView();
                SettingSharePreference.putRest(this, RestBean.REST_ONE);
                oneView.setVisibility(View.VISIBLE);
                break;
            case R.id.rest_interval_three:
                recoverView();
                SettingSharePreference.putRest(this, RestBean.REST_THREE);
                threeView.setVisibility(View.VISIBLE);
                break;
            case R.id.rest_interval_two:
                recoverView();
                SettingSharePreference.putRest(this, RestBean.REST_TWO);
                twoView.setVisibility(View.VISIBLE);
                break;
            case R.id.rest_return:
                finish();
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each marker's space in the layout, so the rows do not shift
     * when the selection changes.
     */
    private void recoverView() {
        oneView.setVisibility(View.INVISIBLE);
        twoView.setVisibility(View.INVISIBLE);
        threeView.setVisibility(View.INVISIBLE);
        fourView.setVisibility(View.INVISIBLE);
    }

    private void setSelectView(String rest) {
        switch (rest) {
            case RestBean.REST_TWO:
                twoView.setVisibility(View.VISIBLE);
                break;
            case RestBean.REST_THREE:
                threeView.setVisibility(View.VISIBLE);
                break;
            case RestBean.REST_FOUR:
                fourView.setVisibility(View.VISIBLE);
                break;
            // Any value that is not REST_TWO, REST_THREE or REST_FOUR, including REST_ONE or an
            // unknown string, marks the first row.
            default:
                oneView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Check-mark images for the four interval rows, one per RestBean constant.
     */
    protected ImageView oneView;
    protected ImageView twoView;
    protected ImageView threeView;
    protected ImageView fourView;

}
