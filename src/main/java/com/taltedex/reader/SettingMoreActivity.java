/*
 * Settings screen that shows the current line spacing, rest reminder and screen-off choices, and
 * opens a selector activity for each one. onCreate inflates the layout, binds the views, fetches
 * the shared Config and fills the three labels. onClick starts a selector with a request code, and
 * onActivityResult rereads the stored value for that code and refreshes one label. Leaving by the
 * title-bar arrow or the back key sets RESULT_OK before finishing.
 */
package com.taltedex.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.activity.CloseScreenSelectActivity;
import com.taltedex.reader.activity.LineSettingActivity;
import com.taltedex.reader.activity.RestSelectActivity;
import com.taltedex.reader.entities.CloseScreenBean;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.RestBean;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.MyUtils;

public class SettingMoreActivity extends AppCompatActivity {



    private Config config;
    /**
     * Request code for the line-spacing selector; onActivityResult matches on it.
     */
    public static final int LINE_SETTTING = 1;

    @BindView(R.id.line_text)
    TextView lineText;
    @BindView(R.id.tv_title_text)
    TextView title;
    @BindView(R.id.ll_title_back)
    ImageView back;
    @BindView(R.id.hit_rest_text)
    TextView restText;
    @BindView(R.id.close_screen_text)
    TextView closeScreenText;

    /**
     * Set in onCreate and released in onDestroy.
     */
    Unbinder unbinder;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which looks the bound views up in it,
        // and config must be fetched before initData reads it.
        setContentView(R.layout.setting_more_layout);
        MyUtils.initWindows(this, Color.parseColor("#08b294"));
        unbinder = ButterKnife.bind(this);
        config = Config.getInstance();
        initData();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
        }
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
    private void initData(){
        title.setText("更多");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller receives RESULT_OK whether or not any setting changed.
                setResult(RESULT_OK);
                finish();
            }
        });

        // Exact float matches pick the label: 15f gives the first, 80f the second, and any other
        // value, such as 40f, falls through to the third.
        float lineSpacing = config.getLineSpacingExtra();
        if (lineSpacing == 15f) {
            lineText.setText("紧凑");
        } else if (lineSpacing == 80f) {
            lineText.setText("松散");
        } else {
            lineText.setText("默认");
        }
        // The rest and screen-off choices are stored as strings in preferences and turned into
        // display names by the bean helpers.
        String restTime = SettingSharePreference.getRest(this);
        restText.setText(RestBean.getRestName(restTime));
        String closeScreenTime = SettingSharePreference.getCloseScreen(this);
        closeScreenText.setText(CloseScreenBean.getCloseScreenName(closeScreenTime));

    }
    @OnClick({R.id.line_layout,R.id.hit_rest_layout,R.id.close_screen_layout,R.id.eye_protection_layout})
    public void onClick(View view){
        // Each row starts its selector for a result with its own request code, so onActivityResult
        // knows which label to refresh.
        switch (view.getId()) {
            case R.id.line_layout:
                Intent intent = new Intent(this, LineSettingActivity.class);
                startActivityForResult(intent, LINE_SETTTING);
                break;
            case R.id.hit_rest_layout:
                Intent restIntent = new Intent(this, RestSelectActivity.class);
                startActivityForResult(restIntent, Constant.REST_REQUEST_CODE);
                break;
            case R.id.close_screen_layout:
                Intent closeScreenIntent = new Intent(this, CloseScreenSelectActivity.class);
                startActivityForResult(closeScreenIntent, Constant.CLOSE_SCREEN_REQUEST_CODE);
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit as the title-bar arrow, setting RESULT_OK before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LINE_SETTTING:
                // The line label is refreshed only on RESULT_OK, using the same mapping as
                // initData.
                if (resultCode == RESULT_OK) {
                    float lineSpacing = config.getLineSpacingExtra();
                    if (lineSpacing == 15f) {
                        lineText.setText("紧凑");
                    } else if (lineSpacing == 80f) {
                        lineText.setText("松散");
                    } else {
                        lineText.setText("默认");
                    }
                    break;
                }
                // Otherwise falls through and refreshes the rest reminder text
            case Constant.REST_REQUEST_CODE:
                // The label is reread from preferences whatever the resultCode, so a cancelled
                // selection just shows the stored value again.
                String restTime = SettingSharePreference.getRest(this);
                restText.setText(RestBean.getRestName(restTime));
                break;
            case Constant.CLOSE_SCREEN_REQUEST_CODE:
                // Likewise refreshed regardless of resultCode.
                String closeScreenTime = SettingSharePreference.getCloseScreen(this);
                closeScreenText.setText(CloseScreenBean.getCloseScreenName(closeScreenTime));
                break;
        }
    }
}
