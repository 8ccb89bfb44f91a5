/*
 * Serves a fixed set of fragments to a ViewPager. Each page comes from the fragment list, and its
 * tab title comes from the title list at the same index. Both lists are held by reference.
 */
package com.cydedex.android.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 固定页面的 ViewPager 适配器，标题与页面按下标对应
 */
public class BasePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;
    private List<String> mTitles;

    public BasePagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are matched to pages by index, so the title list needs at least as many entries
        // as the fragment list; otherwise this lookup throws.
        return mTitles.get(position);
    }
}
