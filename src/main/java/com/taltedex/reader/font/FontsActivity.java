/*
 * Font picker screen that acts as a passive view: onCreate inflates the layout and looks up the
 * title bar, font list and progress bar, then FontsPresenter drives everything through the
 * getters.
 */
package com.taltedex.reader.font;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltedex.reader.R;

/**
 * 字体选择页面，由 FontsPresenter 驱动；选中的字体经 setResult 返回（font_update）
 */
public class FontsActivity extends AppCompatActivity {

    private LinearLayout llTitleBack;
    private TextView tvTitleText;
    private RecyclerView lvFonts;
    private ProgressBar pbLoading;
    private FontsPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fonts);
        llTitleBack = (LinearLayout) findViewById(R.id.ll_title_back);
        tvTitleText = (TextView) findViewById(R.id.tv_title_text);
        lvFonts = (RecyclerView) findViewById(R.id.lv_fonts);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        // Created after every findViewById so that start can use the widgets at once.
        mPresenter = new FontsPresenter(this);
        mPresenter.start();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key closes the screen only if the presenter finishes
        // it.
        mPresenter.back();
    }

    public LinearLayout getLlTitleBack() {
        return llTitleBack;
    }

    public TextView getTvTitleText() {
        return tvTitleText;
    }

    public RecyclerView getLvFonts() {
        return lvFonts;
    }

    public ProgressBar getPbLoading() {
        return pbLoading;
    }
}
