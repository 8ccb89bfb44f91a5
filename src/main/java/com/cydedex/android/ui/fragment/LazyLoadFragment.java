/*
 * Calls lazyLoad at most once per created view, the first time the view exists and the
 * user-visible hint is true. Whichever of onCreateView or setUserVisibleHint happens last triggers
 * it. onDestroyView clears both flags, so a recreated view loads again.
 */
package com.cydedex.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 懒加载：视图建好且对用户可见时才调用 lazyLoad()，只调用一次
 */
public abstract class LazyLoadFragment extends BaseFragment {

    /** 视图是否已创建 */
    protected boolean isInit = false;
    /** 是否已加载过 */
    protected boolean isLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(setContentView(), container, false);
        setupViews(inflater, rootView);
        isInit = true;
        // Covers the case where the hint became true before the view existed.
        isCanLoadData();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isCanLoadData();
    }

    private void isCanLoadData() {
        // This skips calls that come before the view exists, for example a hint set while off
        // screen, and all calls after the first load.
        if (!isInit || isLoad) {
            return;
        }
        if (getUserVisibleHint()) {
            // The flag is set before lazyLoad runs, so a visibility change during loading cannot
            // start a second load.
            isLoad = true;
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInit = false;
        isLoad = false;
    }

    /**
     * 页面的布局
     */
    protected abstract int setContentView();

    /**
     * 页面可见后加载数据
     */
    protected abstract void lazyLoad();
}
