/*
 * Loads the category list and shows its game entries (mDj) in a ListView through
 * AppCategoryAdapter. categorys is created once in onCreate and handed by reference to each
 * adapter, so filling it and calling notifyDataSetChanged updates the list. setupData, called from
 * onActivityCreated and by the retry buttons, clears the list, registers the request and shows the
 * loading view. Success fills the list and shows content, an unparsable result shows the
 * data-error view, and a cache failure shows the network error view.
 */
package com.cydedex.android.ui.fragment;

import android.liqu.market.model.CategoryList;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.adapter.AppCategoryAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏分类
 */
public class GamesCategoryFragment extends BaseFragment {


    private static final int REQUEST_ID_CATEGORY = 1;
    private BaseAdapter<IItem> mAdapter;

    private CategoryList categoryList;// 数据源
    private ListView listView;

    private List<IItem> categorys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView builds the adapter over it, so the adapter never sees
        // a null list.
        categorys = new ArrayList<IItem>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_category_list, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        listView = rootView.findViewById(R.id.listview);
        // Removes the divider between rows.
        listView.setDivider(null);

        // Each view creation makes a new adapter, but it wraps the same categorys list, so loaded
        // data carries over to a recreated view.
        mAdapter = new AppCategoryAdapter(getActivity(), categorys);
        listView.setAdapter(mAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return; the adapter is null only if no view has been created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    protected void setupData() {
        super.setupData();
        categorys.clear();
        getCacheManager().register(REQUEST_ID_CATEGORY, ApiRequest.getCategoryRequest(),
                this);
        // Hides the content and state views and shows the loading view until a callback switches
        // the state.
        changeLoadingViewState(false);
    }


    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object result) {
        super.onCacheSuccess(requestId, requestInfo, result);
        if (requestId == REQUEST_ID_CATEGORY) {
            categoryList = ApiResponse.getCategoryEntyList((String) result);
            // Example: a parsed list with mDj null still switches to content, with zero rows; only
            // a null parse result leads to the data-error view.
            if (categoryList != null) {
                if (categoryList.mDj != null) {
                    categorys.addAll(categoryList.mDj);
                    mAdapter.notifyDataSetChanged();
                }
                changeLoadingViewState(true);
            } else {
                changeDataErrorViewState(false);
            }
        } else {
            super.onCacheSuccess(requestId, requestInfo, result);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException ex) {
        if (requestId == REQUEST_ID_CATEGORY) {
            // Shows the network error view, whose retry and settings buttons were wired by
            // BaseFragment.setupViews.
            changeErrorViewState(false);
        } else {
            super.onCacheFailed(requestId, requestInfo, ex);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
