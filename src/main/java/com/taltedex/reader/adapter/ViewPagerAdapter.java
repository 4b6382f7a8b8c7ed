/*
 * Serves a fixed list of BaseFragment pages to a pager and uses each page's getTitle as its tab
 * title.
 */
package com.taltedex.reader.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltedex.reader.fragments.BaseFragment;

import java.util.List;

/**
 * 页面标题取自各 BaseFragment 的 getTitle
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> mFragments;

    public ViewPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the existing instance; FragmentPagerAdapter calls this only when no fragment for
        // the position is already attached.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getTitle();
    }
}
