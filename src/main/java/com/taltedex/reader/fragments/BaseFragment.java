package com.taltedex.reader.fragments;

import android.support.v4.app.Fragment;

/**
 * ViewPager 中的页面，标题由 getTitle 给出
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getTitle();
}
