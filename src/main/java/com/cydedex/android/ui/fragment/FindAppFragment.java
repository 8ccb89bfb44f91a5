/*
 * Shows a row of category tabs above an embedded app list fragment, inside a swipe-to-refresh
 * layout. onCreateView adds the child list fragment to content_layout, or shows the one the child
 * manager already holds, and then wires the views. onActivityCreated calls setupData, which clears
 * the categories and registers the category request; onCacheSuccess fills categorys and rebuilds
 * the tab row, while onCacheFailed shows the data-error view. Pulling to refresh posts
 * REFRESH_COMPLETE after 100 ms, which reruns setupData and stops the spinner. The list fragment
 * reports its scroll state through setScroll, which enables or disables the refresh gesture.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqu.market.model.CategoryEntry;
import android.liqu.market.model.CategoryList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.listener.CanScroll;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.activity.SubCategoryActivity;
import com.cydedex.android.ui.adapter.BasePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类
 */
@SuppressLint("InflateParams")
public class FindAppFragment extends BaseFragment implements CanScroll {

    /**
     * onCacheSuccess and onCacheFailed compare the callback's id with this to tell the category
     * request apart.
     */
    private static final int REQUEST_ID_CATEGORY = 1;

    BasePagerAdapter adapter;
    private View rootView;// 缓存Fragment view
    private List<CategoryEntry> categorys = new ArrayList<CategoryEntry>();
    /**
     * Never changed in this class, so the first tab, "全部", is always the one marked selected.
     */
    private int columnSelectIndex = 0;
    private LinearLayout mRadioGroup_content;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private CategoryList categoryList;// 数据源
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppListFragment appListFragment;
    public static final int REFRESH_COMPLETE = 10;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_findapp, null);
        fragmentManager = getChildFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // A new list fragment is made on every view creation; a recreated view shows again the one
        // that the child manager still holds instead.
        appListFragment = new AppListFragment();
        // The list fragment calls back into setScroll to turn pull-to-refresh on or off.
        appListFragment.setScrollListener(this);//加入滑动监听器
        Intent intent = new Intent();
        intent.putExtra("extra_url", "http://appserver-android.market.example/request_v9.php?op=app_list&nodeid=rj");
        intent.putExtra("extra_show_summary", true);
        // The intent serves only as a carrier: its extras are converted into the fragment's
        // arguments bundle.
        appListFragment.setArguments(BaseActivity.intentToFragmentArguments(intent));
        // After a view recreation the child manager still holds the earlier list fragment, which
        // then replaces the new one and gets this fragment set again as its scroll listener.
        AppListFragment heldList = (AppListFragment) fragmentManager.findFragmentById(R.id.content_layout);
        if (heldList != null) {
            appListFragment = heldList;
            appListFragment.setScrollListener(this);
        }
        // A held fragment is already added, so it is shown; a fresh one is added into
        // content_layout. Either way the transaction is committed once.
        if (!appListFragment.isAdded()) {
            transaction.add(R.id.content_layout, appListFragment).commit();
        } else {
            transaction.show(appListFragment).commit();
        }
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mRadioGroup_content = rootView.findViewById(R.id.mRadioGroup_content);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 100);
            }
        });
    }

    //下拉刷新
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_COMPLETE) {
                setupData();
                // The spinner stops right after the request is registered, not when the data
                // arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 添加顶部分类栏
     */
    private void initTabColumn() {
        // Clearing first keeps a reload from appending a second set of tabs.
        mRadioGroup_content.removeAllViews();
        // One extra slot for the leading "全部" tab. Example: 3 categories give 4 tabs; tab 0 is
        // "全部" and tab 2 shows categorys.get(1).
        int count = categorys.size() + 1;
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = 5;
            lp.rightMargin = 5;
            TextView columnTextView = new TextView(getActivity());
            columnTextView.setTextAppearance(getActivity(), R.style.top_category_scroll_view_item_text);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(35, 20, 35, 20);
            columnTextView.setId(i);
            if (i == 0) {
                columnTextView.setText("全部");
            } else {
                columnTextView.setText(categorys.get(i - 1).mName);
            }
            columnTextView.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            if (columnSelectIndex == i) {
                columnTextView.setSelected(true);
            }
            columnTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener finds its own index by scanning the row's children. The upper
                    // bound guards against setupData having cleared categorys while the old tabs
                    // are still on screen.
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View child = mRadioGroup_content.getChildAt(i);
                        //第一个是“全部”，不打开子分类
                        if (child == v && i > 0 && i <= categorys.size()) {
                            int position = i - 1;
                            SubCategoryActivity.launch(getActivity(), categorys.get(position).mName, categorys.get(position).mId, categorys.get(position).mArrTag, 0);
                        }
                    }
                }
            });
            mRadioGroup_content.addView(columnTextView, i, lp);
        }
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Clearing before registering means the response appends to an empty list instead of
        // doubling it.
        categorys.clear();
        getCacheManager().register(REQUEST_ID_CATEGORY, ApiRequest.getCategoryRequest(), this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object result) {
        super.onCacheSuccess(requestId, requestInfo, result);
        if (requestId == REQUEST_ID_CATEGORY) {
            categoryList = ApiResponse.getCategoryEntyList((String) result);
            // A null parse or missing mRj still rebuilds the row, leaving only the "全部" tab.
            if (categoryList != null && categoryList.mRj != null) {
                categorys.addAll(categoryList.mRj);
            }
            initTabColumn();
        } else {
            super.onCacheSuccess(requestId, requestInfo, result);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException ex) {
        if (requestId == REQUEST_ID_CATEGORY) {
            // Shows only the data-error view; the network error view with its settings link is not
            // used here.
            changeDataErrorViewState(false);
        } else {
            super.onCacheFailed(requestId, requestInfo, ex);
        }
    }

    @Override
    public void setScroll(boolean isEnable) {
        // The layout is null until setupViews runs, so calls that arrive earlier are ignored.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isEnable);
        }
    }
}
