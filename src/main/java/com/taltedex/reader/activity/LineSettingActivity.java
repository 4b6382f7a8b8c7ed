/*
 * A line-spacing picker with three options that write 35, 80 or 15 to the shared Config instance's
 * line spacing extra. The current option is marked with one of three check ImageViews. The
 * on-screen back button and the hardware back key both finish with RESULT_OK, so a caller that
 * started this screen for a result sees RESULT_OK whether or not the value changed.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.utils.MyUtils;

public class LineSettingActivity extends AppCompatActivity implements View.OnClickListener {

    protected ImageView oneView;
    protected ImageView twoView;
    protected ImageView threeView;
    /**
     * Singleton taken from Config.getInstance; each tap below writes its value straight into it.
     */
    Config config;
    float lineSpacing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_setting);
        // 设置状态栏颜色
        MyUtils.initWindows(LineSettingActivity.this, Color.parseColor("#08b294"));
        config = Config.getInstance();
        initId();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 百度统计
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 百度统计
        StatService.onPause(this);
    }

    private void initId() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.line_interval_one).setOnClickListener(this);
        findViewById(R.id.line_interval_two).setOnClickListener(this);
        findViewById(R.id.line_interval_three).setOnClickListener(this);
        oneView = (ImageView) findViewById(R.id.line_one_view);
        twoView = (ImageView) findViewById(R.id.line_two_view);
        threeView = (ImageView) findViewById(R.id.line_three_view);
    }

    private void initData() {
        lineSpacing = config.getLineSpacingExtra();
        // Exact float comparison works because every value this screen stores is a whole number. A
        // stored 80 marks row two, 15 marks row three, and 35 or any other value marks row one.
        if (lineSpacing == 80) {
            twoView.setVisibility(View.VISIBLE);
        } else if (lineSpacing == 15) {
            threeView.setVisibility(View.VISIBLE);
        } else {
            oneView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.line_interval_one:
                recoverView();
                // Row one maps to 35, row two to 80 and row three to 15, so the rows are not
                // ordered by size.
                config.setLineSpacingExtra(35);
                oneView.setVisibility(View.VISIBLE);
                break;
            case R.id.line_interval_two:
                recoverView();
                config.setLineSpacingExtra(80);
                twoView.setVisibility(View.VISIBLE);
                break;
            case R.id.line_interval_three:
                recoverView();
                config.setLineSpacingExtra(15);
                threeView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides every mark, so only the one shown next remains visible.
     */
    private void recoverView() {
        oneView.setVisibility(View.INVISIBLE);
        twoView.setVisibility(View.INVISIBLE);
        threeView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with RESULT_OK, as the on-screen back button does, and returns
        // false instead of calling super. Other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
