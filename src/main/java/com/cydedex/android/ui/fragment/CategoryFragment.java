/*
 * Hosts two pages, software categories and game categories, in a ViewPager with a tab strip above
 * it. Each onCreateView inflates a fresh root, and setupViews rebuilds the titles and the page
 * fragments and binds them to the pager. The cache and data hooks only forward to the base class;
 * onResume and onPause report page start and end to the analytics agent.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.adapter.BasePagerAdapter;
import com.cydedex.android.ui.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类
 */
@SuppressLint("InflateParams")
public class CategoryFragment extends BaseFragment {
    /**
     * Rebuilt by initFragment on every view creation together with fragments and titles.
     */
    BasePagerAdapter adapter;
    List<Fragment> fragments = new ArrayList<Fragment>();
    private View rootView;// 缓存Fragment view
    private ViewPager mViewPager;
    private List<String> titles = new ArrayList<String>();
    PagerSlidingTabStrip tabStrip;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied; the
        // class-level lint suppression covers this.
        rootView = inflater.inflate(R.layout.fragment_category, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        // This runs on each onCreateView, so the titles are cleared like the pages in initFragment.
        titles.clear();
        titles.add("软件");
        titles.add("游戏");
        initFragment();
    }


    /**
     * Reads the rootView field rather than a parameter, so it must run after onCreateView has
     * assigned rootView; setupViews is called after that assignment.
     */
    private void initFragment() {
        fragments.clear();
        //软件分类
        AppCategoryFragment appCategoryFragment = new AppCategoryFragment();
        fragments.add(appCategoryFragment);
        //游戏分类
        GamesCategoryFragment gamesCategoryFragment = new GamesCategoryFragment();
        fragments.add(gamesCategoryFragment);
        // The child fragment manager owns the pages, so they go with this fragment.
        adapter = new BasePagerAdapter(getChildFragmentManager(), fragments, titles);
        mViewPager = rootView.findViewById(R.id.category_view_pager);
        tabStrip = rootView.findViewById(R.id.viewpager_category_tab);
        mViewPager.setAdapter(adapter);
        // The strip is bound after the adapter is set, so it attaches to a pager that already has
        // both pages.
        tabStrip.setViewPager(mViewPager);
    }

    @Override
    protected void setupData() {
        super.setupData();
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object result) {
        super.onCacheSuccess(requestId, requestInfo, result);
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException ex) {
        super.onCacheFailed(requestId, requestInfo, ex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The class simple name is used for both start and end, so each onPageStart is matched by
        // an onPageEnd with the same name.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
