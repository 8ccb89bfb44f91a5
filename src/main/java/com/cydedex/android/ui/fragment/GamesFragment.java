/*
 * Shows a games page: a row of category tabs built from a category request, above a child app list
 * loaded from a fixed list query. onCreateView puts the child list into content_layout and passes
 * this fragment as its scroll listener. onActivityCreated then calls setupData, which clears the
 * categories and registers the category request with this fragment as listener. onCacheSuccess
 * parses the response, appends its category entries and rebuilds the tabs, and a pull-to-refresh
 * repeats setupData through the handler. The child list drives setScroll, which turns the pull
 * gesture on or off.
 */
package com.cydedex.android.ui.fragment;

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

public class GamesFragment extends BaseFragment implements CanScroll{

    /**
     * Request ID sent with the category request; onCacheSuccess and onCacheFailed match on it and
     * pass any other ID to the base class.
     */
    private static final int REQUEST_ID_CATEGORY = 1;

    private LinearLayout mRadioGroup_content;
    private View mRootView;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private AppListFragment appListFragment;
    BasePagerAdapter adapter;
    private List<CategoryEntry> categorys = new ArrayList<CategoryEntry>();
    /**
     * Index of the tab marked selected when the tabs are rebuilt; nothing shown here changes it,
     * so tab 0, the all-categories tab, is the one selected.
     */
    private int columnSelectIndex = 0;
    private CategoryList categoryList;

    private SwipeRefreshLayout swipeRefreshLayout;
    public static final int REFRESH_COMPLETE = 10;

    /**
     * Runs the refresh: on REFRESH_COMPLETE it registers the category request again and then stops
     * the spinner at once, so the spinner ends when the request is registered, not when its
     * response arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    setupData();
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_games, null);
        fragmentManager = getChildFragmentManager();
        transaction = fragmentManager.beginTransaction();
        appListFragment = new AppListFragment();
        appListFragment.setScrollListener(this);
        // The child list is configured through an Intent whose extras become fragment arguments:
        // the list query URL and a flag to show item summaries.
        Intent appListFragmentIntent = new Intent();
        appListFragmentIntent.putExtra("extra_url",
                "http://api.market.example/request_v9.php?op=app_list&nodeid=dj");
        appListFragmentIntent.putExtra("extra_show_summary", true);
        appListFragment.setArguments(BaseActivity
                .intentToFragmentArguments(appListFragmentIntent));
        // A recreated view shows again the list that the child manager still holds.
        AppListFragment heldList = (AppListFragment) fragmentManager.findFragmentById(R.id.content_layout);
        if (heldList != null) {
            appListFragment = heldList;
            appListFragment.setScrollListener(this);
        }
        // A new fragment is added into content_layout; one kept by the child manager is already
        // attached there, so it only needs to be shown.
        if (!appListFragment.isAdded()) {
            transaction.add(R.id.content_layout, appListFragment).commit();
        } else {
            transaction.show(appListFragment).commit();
        }
        // setupViews must run here, before onActivityCreated calls setupData, because the category
        // callback rebuilds tabs inside the mRadioGroup_content found there.
        setupViews(inflater, mRootView);
        return mRootView;

    }

    @Override
    protected void setupViews(LayoutInflater inflater, View root) {
        super.setupViews(inflater, root);
        mRadioGroup_content = root.findViewById(R.id.mRadioGroup_content);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is posted to the handler with a 100 ms delay instead of running
                // inside the gesture callback; the handler reloads and then ends the spinner.
                handler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 100);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Clearing before registering matters because onCacheSuccess only appends; without it each
        // refresh would add the new categories after the old ones and double the tabs.
        categorys.clear();
        getCacheManager().register(REQUEST_ID_CATEGORY, ApiRequest.getCategoryRequest(), this);
    }


    /**
     * 动态初始化栏目
     */
    private void initTabColumn() {
        mRadioGroup_content.removeAllViews();
        // One extra tab for the all-categories entry at index 0; tab i > 0 shows categorys.get(i -
        // 1), so 3 categories give 4 tabs.
        int count = categorys.size() + 1;

        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 5;
            params.rightMargin = 5;
            TextView columnTextView = new TextView(getActivity());
            columnTextView.setTextAppearance(getActivity(), R.style.top_category_scroll_view_item_text);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(35, 20, 35, 20);
            // Tabs get ids 0 to count - 1, but the click handler below finds a tab by its position
            // among the children, not by this id.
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
                    // Finds the position of the clicked tab: position 0, the all tab, does
                    // nothing, and position p opens the sub-category screen for categorys.get(p -
                    // 1), so tapping child 2 opens the second category with its id and tags. The
                    // upper bound keeps the index inside categorys.
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View child = mRadioGroup_content.getChildAt(i);
                        if (child == v) {
                            if (i > 0 && i <= categorys.size()) {
                                SubCategoryActivity.launch(getActivity(), categorys.get(i - 1).mName, categorys.get(i - 1).mId, categorys.get(i - 1).mArrTag, 0);
                            }
                        }
                    }
                }
            });
            mRadioGroup_content.addView(columnTextView, i, params);
        }
    }

    @Override
    public void onCacheSuccess(int requestID, RequestInfo info, Object result) {
        switch (requestID) {
            case REQUEST_ID_CATEGORY:
                // The result arrives as a String; a null list or a null mDj adds nothing, and
                // initTabColumn still runs, leaving only the all tab.
                categoryList = ApiResponse.getCategoryEntyList((String) result);
                if (categoryList != null && categoryList.mDj != null) {
                    categorys.addAll(categoryList.mDj);
                }
                initTabColumn();
                break;
            default:
                super.onCacheSuccess(requestID, info, result);
        }
    }

    @Override
    public void onCacheFailed(int requestID, RequestInfo info, CacheException ex) {
        switch (requestID) {
            case REQUEST_ID_CATEGORY:
                // A failed category request shows the data error state; initTabColumn is not
                // called, so the old tab views stay while the cleared list stays empty.
                changeDataErrorViewState(false);
                break;
            default:
                super.onCacheFailed(requestID, info, ex);
        }
    }

    @Override
    public void setScroll(boolean canScroll) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(canScroll);
        }
    }
}
