/*
 * Base for activities that bind views with ButterKnife. onCreate records the screen height, sets
 * the subclass layout, binds the views, then calls initData and initListener in that order;
 * onDestroy releases the binding.
 */
package com.taltedex.reader.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 带 ButterKnife 绑定的基类：setContentView(getLayoutRes())，绑定视图，然后 initData、initListener。
 */
public abstract class CustomBaseActivity extends AppCompatActivity {

    /**
     * 屏幕高度（像素），阅读页按它整屏滚动
     */
    protected int height;

    private Unbinder unbinder;

    /**
     * 获取当前可操作的activity layout资源
     *
     * @return R.layout.xxx
     */
    public abstract int getLayoutRes();

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        height = metrics.heightPixels;
        setContentView(getLayoutRes());
        // Binding must follow setContentView, because the views it looks up exist only after
        // inflation; initData and initListener then run with the views already bound.
        unbinder = ButterKnife.bind(this);
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // unbinder is still null only if onCreate stopped before binding.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
