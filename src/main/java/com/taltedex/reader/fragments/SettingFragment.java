/*
 * Settings tab of the reader: it builds the settings rows, fills them from stored font, rest,
 * screen-off, Wi-Fi, night-mode and cache values, and writes user changes back. Row clicks open
 * selector activities for a result, and when one returns, onActivityResult re-reads only the
 * matching setting and refreshes its label. The screen-off choice is also applied at once through
 * SettingScreenUtils. A Handler reposts the rest reminder after each dialog click, and onDestroy
 * clears its pending messages.
 */
package com.taltedex.reader.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.activity.AboutActivity;
import com.taltedex.reader.activity.CloseScreenSelectActivity;
import com.taltedex.reader.activity.RestSelectActivity;
import com.taltedex.reader.entities.CloseScreenBean;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.entities.RestBean;
import com.taltedex.reader.font.FontsActivity;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.BookUtils;
import com.taltedex.reader.utils.BookrackDialogHelper;
import com.taltedex.reader.utils.SettingScreenUtils;
import com.taltedex.reader.utils.ToastUtils;

public class SettingFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    /**
     * Kept as a field so onCheckedChanged can set the switch's checked state after flipping the
     * value in Config.
     */
    SwitchCompat settingNight;
    /**
     * Shared Config instance, fetched lazily in both onCreateView and initFont so either one can
     * run first.
     */
    private Config config;
    protected TextView fontTypeTextView;
    protected TextView restStateTextView;
    protected TextView closeTimeTextView;
    /**
     * Cache size label, refreshed on view creation and when the tab becomes visible, and set to a
     * fixed value after clearing.
     */
    protected TextView cacheSize;
    BookPreferences bookPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Config may already be set from an earlier view creation of this same fragment instance,
        // so the singleton lookup runs only when it is null.
        if (config == null) {
            config = Config.getInstance();
        }
        bookPreferences = new BookPreferences(getContext());
        // initId must run before initData, because the init methods write into the TextViews that
        // initId looks up and would hit null fields otherwise.
        initId(view);
        initData();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            // setUserVisibleHint can be called before onCreateView, while the view fields are
            // still null, so the refresh is skipped in that case.
            if (cacheSize != null) {
                cacheSize.setText(BookUtils.getCacheFileSize(getContext()));
            }
        }
    }

    private void initId(View view) {
        view.findViewById(R.id.setting_typeface).setOnClickListener(this);
        view.findViewById(R.id.setting_rest).setOnClickListener(this);
        view.findViewById(R.id.setting_close_screen).setOnClickListener(this);
        SwitchCompat settingWifi = (SwitchCompat) view.findViewById(R.id.setting_wifi);
        settingNight = (SwitchCompat) view.findViewById(R.id.setting_night);
        // The Wi-Fi switch is set only when the stored flag is true; otherwise it keeps the
        // layout's default state.
        if (SettingSharePreference.getWifi(getContext())) {
            settingWifi.setChecked(true);
        }
        if (config.getDayOrNight()) {
            settingNight.setChecked(true);
        } else {
            settingNight.setChecked(false);
        }
        view.findViewById(R.id.setting_cache).setOnClickListener(this);
        view.findViewById(R.id.setting_about).setOnClickListener(this);
        // Listeners are attached after the initial setChecked calls, so restoring stored state
        // does not fire onCheckedChanged and rewrite preferences or Config.
        settingWifi.setOnCheckedChangeListener(this);
        settingNight.setOnCheckedChangeListener(this);
        fontTypeTextView = (TextView) view.findViewById(R.id.font_type);
        restStateTextView = (TextView) view.findViewById(R.id.rest_state);
        closeTimeTextView = (TextView) view.findViewById(R.id.close_time);
        cacheSize = (TextView) view.findViewById(R.id.cache_size);
        cacheSize.setText(BookUtils.getCacheFileSize(getContext()));
    }

    private void initData() {
        initFont();
        initRest();
        initCloseScreen();
    }

    @Override
    public String getTitle() {
        return "设置";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_typeface:
                Intent fontIntent = new Intent(getContext(), FontsActivity.class);
                // Each request code routes the return to onActivityResult. That method ignores
                // resultCode, so the label is reloaded even when the user backs out without
                // choosing.
                startActivityForResult(fontIntent, Constant.FONT_REQUEST_CODE);
                break;
            case R.id.setting_rest:
                Intent restIntent = new Intent(getContext(), RestSelectActivity.class);
                startActivityForResult(restIntent, Constant.REST_REQUEST_CODE);
                break;
            case R.id.setting_close_screen:
                Intent closeScreenIntent = new Intent(getContext(), CloseScreenSelectActivity.class);
                startActivityForResult(closeScreenIntent, Constant.CLOSE_SCREEN_REQUEST_CODE);
                break;
            case R.id.setting_cache:
                BookUtils.cleanCacheFile();
                // The label is set to a fixed "0B" instead of measuring the cache again after
                // cleanCacheFile.
                cacheSize.setText("0B");
                ToastUtils.showToastShort(getContext(),"缓存已清空");
                break;
            case R.id.setting_about:
                Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_wifi:
                SettingSharePreference.putWifi(getContext(), isChecked);
                break;
            case R.id.setting_night:
                // The new night value is taken by inverting the current value in Config, not from
                // isChecked, and the switch is then set to match it.
                boolean night ;
                if(config.getDayOrNight()){
                    night = false;
                }else{
                    night = true;
                }
                config.setDayOrNight(night);
                if(night){
                    settingNight.setChecked(true);
                }else{
                    settingNight.setChecked(false);
                }
                break;
        }
    }


    /**
     * Rest reminder loop. Each REMIND_REST_FLAG message shows the rest dialog, and a click on it
     * schedules the next message after the delay that RestBean.getRestTime maps from the stored
     * rest choice.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.REMIND_REST_FLAG:
                    BookrackDialogHelper.showRestDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String restName = SettingSharePreference.getRest(getContext());
                            long time = RestBean.getRestTime(restName);
                            mHandler.sendEmptyMessageDelayed(Constant.REMIND_REST_FLAG,time);
                        }
                    });
                    break;
            }
            // Returning true marks every message as handled, so Handler.handleMessage itself is
            // not invoked.
            return true;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.FONT_REQUEST_CODE:
                initFont();
                break;
            case Constant.REST_REQUEST_CODE:
                initRest();
                break;
            case Constant.CLOSE_SCREEN_REQUEST_CODE:
                initCloseScreen();
                break;
        }
    }

    private void initFont() {
        if (config == null) {
            config = Config.getInstance();
        }
        fontTypeTextView.setText(config.getFontName());
    }

    private void initRest() {
        String restName = SettingSharePreference.getRest(getContext());
        // The stored rest key is turned into the label text through RestBean.
        restStateTextView.setText(RestBean.getRestName(restName));
    }

    private void initCloseScreen() {
        String closeScreenName = SettingSharePreference.getCloseScreen(getContext());
        closeTimeTextView.setText(CloseScreenBean.getCloseScreenName(closeScreenName));
        // Any pending CLOSE_SCREEN_FLAG message is dropped before the newly chosen timeout is
        // applied.
        mHandler.removeMessages(Constant.CLOSE_SCREEN_FLAG);
        long time = CloseScreenBean.getCloseScreenTime(closeScreenName);
        // A mapped time of 0 selects the value from bookPreferences.getSystemScreenOffTimeout
        // instead of passing zero to setDormant; any non-zero time is applied directly.
        if(time != 0){
            SettingScreenUtils.setDormant(time);
        }else{
            SettingScreenUtils.setDormant(bookPreferences.getSystemScreenOffTimeout());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed so that no reminder dialog is posted for a destroyed
        // fragment.
        mHandler.removeMessages(Constant.REMIND_REST_FLAG);
        mHandler.removeMessages(Constant.CLOSE_SCREEN_FLAG);
    }
}
