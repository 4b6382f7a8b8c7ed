/*
 * Hosts the screen for adding local books: two tabs whose pages are a ScanImportFragment and a
 * ScanLocalFragment, paged through a ScrollableViewPager that the TabLayout is bound to. onCreate
 * sets the layout and status bar colour, wires the views in initId, then builds the pager in
 * initData, which needs the fields that initId assigned. The return button finishes the activity,
 * and StatService is paired with the onResume and onPause lifecycle calls.
 */
package com.taltedex.reader.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.taltedex.reader.R;
import com.taltedex.reader.adapter.ViewPagerAdapter;
import com.taltedex.reader.entities.Constant;
import com.taltedex.reader.fragments.BaseFragment;
import com.taltedex.reader.fragments.ScanImportFragment;
import com.taltedex.reader.fragments.ScanLocalFragment;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.TabLayoutHelper;
import com.taltedex.reader.view.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

/***
 * 添加本地文件界面
 */

public class AddBookActivity extends AppCompatActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ScrollableViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book);
        // 设置状态栏颜色
        MyUtils.initWindows(AddBookActivity.this, Color.parseColor("#08B294"));
        initId();
        initData();
        // Sets a default result at once, so a caller that started this screen for a result
        // receives Constant.UNUSED_CODE unless something later replaces it.
        setResult(Constant.UNUSED_CODE);
    }

    private void initId() {
        findViewById(R.id.add_return).setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ScrollableViewPager) findViewById(R.id.view_pager);
    }

    private void initData() {
        tabLayout.addTab(tabLayout.newTab().setText("智能搜索"));
        tabLayout.addTab(tabLayout.newTab().setText("SD卡"));
        // 创建Fragment的集合，将Fragment添加到集合中
        List<BaseFragment> mFragments = new ArrayList<>();
        mFragments.add(new ScanImportFragment());
        mFragments.add(new ScanLocalFragment());

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragments);
        // 添加Adapter
        viewPager.setAdapter(adapter);
        // 关联TabLayout和ViewPager
        tabLayout.setupWithViewPager(viewPager);
        // Keeps size minus one pages alive beside the current one. With the two fragments here
        // that is 1, so neither page is destroyed and rebuilt when the user switches tabs.
        viewPager.setOffscreenPageLimit(mFragments.size() - 1);

        // Posted so the indicator adjustment runs only after the tabs set up by setupWithViewPager
        // have gone through layout.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // 调整indicator的宽度,改变tab样式
                TabLayoutHelper.setIndicator(tabLayout, 36, 36);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_return:
                finish();
                break;
        }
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
}
