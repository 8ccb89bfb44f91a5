/*
 * Searches apps and articles for a keyword and feeds the results into two child list pages in a
 * ViewPager. onCreateView builds the views, creates the AppListFragment and ArticleListFragment
 * pages and hides the root until show() is called. performSearch stores the keyword, and setupData
 * registers two cache requests of types REQUEST_APPS and REQUEST_ARTICLES, each tagged with the
 * keyword. The callbacks drop results whose tag differs from the current keyword. A matching
 * result rebuilds the child's paging URL, clears its old data and hands the result to that child.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.adapter.BasePagerAdapter;
import com.cydedex.android.ui.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class SearchResultFragment extends BaseFragment {

	/**
	 * The SEARCH_ values name the table passed to getSearchRequest; the REQUEST_ values are the
	 * request types that come back in the cache callbacks.
	 */
	public static final String SEARCH_APPS = "apps";
	public static final String SEARCH_ARTICLES = "articles";
	public static final int REQUEST_APPS = 1;
	public static final int REQUEST_ARTICLES = 2;
	private String mKeyword;
	List<Fragment> fragments;
	private List<String> titles = new ArrayList<String>();
	private ViewPager mViewPager;
	BasePagerAdapter adapter;
	private PagerSlidingTabStrip tabStrip;

	private View mRootView;

	AppListFragment appListFragment = null;
	ArticleListFragment articleListFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_search, null);
		setupViews(inflater, mRootView);
		// initFragment needs mViewPager and tabStrip, so it must run after setupViews.
		initFragment();
		hide();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View rootView) {
		super.setupViews(inflater, rootView);
		// Title order matches the order pages are added in initFragment: apps first, then
		// articles.
		titles.add("应用");
		titles.add("文章");
		mViewPager = rootView.findViewById(R.id.viewpager_search);
		tabStrip = rootView
				.findViewById(R.id.viewpager_search_tab);
	}

	public void performSearch(String keyword) {
		// The loading state is shown while the two requests are registered.
		changeLoadingViewState(false);
		mKeyword = keyword;
		setupData();
		changeLoadingViewState(false);
	}

	private void initFragment() {
		fragments = new ArrayList<Fragment>();
		appListFragment = new AppListFragment();
		Intent intent = new Intent();
		intent.putExtra("extra_url",
				"http://appserver-android.appstore.example/request_v9.php?op=app_search");
		intent.putExtra("extra_show_summary", true);
		appListFragment.setArguments(BaseActivity
				.intentToFragmentArguments(intent));

		articleListFragment = new ArticleListFragment();
		Intent intent1 = new Intent();
		intent1.putExtra("extra_url",
				"http://appserver-android.appstore.example/request_v9.php?op=app_search");
		articleListFragment.setArguments(BaseActivity
				.intentToFragmentArguments(intent1));

		fragments.add(appListFragment);
		fragments.add(articleListFragment);
		// Uses the activity's fragment manager rather than this fragment's child manager.
		adapter = new BasePagerAdapter(getActivity().getSupportFragmentManager(),fragments, titles);
		mViewPager.setAdapter(adapter);
		tabStrip.setViewPager(mViewPager);
	}

	public void show() {
		changeViewState(View.VISIBLE, mRootView);
	}

	public void hide() {
		changeViewState(View.GONE, mRootView);
	}

	@Override
	protected void setupData() {
		// A null or empty keyword registers no request, so neither callback fires for it.
		if (StringUtil.isNotEmpty(mKeyword)) {
			RequestInfo info = ApiRequest.getSearchRequest(mKeyword, null,
					SEARCH_APPS);
			// Tags the request with its keyword, so a late answer for an earlier search fails the
			// equality checks in the callbacks.
			info.mObject = mKeyword;
			getCacheManager().register(REQUEST_APPS, info, this);
			RequestInfo info1 = ApiRequest.getSearchRequest(mKeyword, null,
					SEARCH_ARTICLES);
			info1.mObject = mKeyword;
			getCacheManager().register(REQUEST_ARTICLES, info1, this);
		}
	}

	@Override
	public void onCacheSuccess(int type, RequestInfo info, Object object) {
		// Loading ends on every callback, even for a stale keyword.
		changeLoadingViewState(true);

		if (type == REQUEST_APPS
				&& StringUtil.equals((String) info.mObject, mKeyword)) {
			Log.e("REQUEST_APPS", "onCacheSuccess.mKeyword=" + mKeyword);
			// Example: for keyword "qq", the child URL becomes info.mUri +
			// "&keywords=qq&table_flag=apps", which later pages reuse; the keyword is URL-encoded.
			appListFragment.mUrl = info.mUri + "&keywords=" + Uri.encode(mKeyword)
					+ "&table_flag=apps";
			appListFragment.mAppList.clear();// 重新设置url，一定要清空原来数据
			appListFragment.mReachEnd = false;
			// Only the app page is put into its loading state before the result is handed on.
			appListFragment.getListView().performLoading();
			// The child handles the same type, info and object, filling the list that was just
			// cleared.
			appListFragment.onCacheSuccess(type, info, object);
		}
		if (type == REQUEST_ARTICLES
				&& StringUtil.equals((String) info.mObject, mKeyword)) {
			Log.e("REQUEST_ARTICLES", "onCacheSuccess.mKeyword=" + mKeyword);
			articleListFragment.mUrl = info.mUri + "&keywords=" + Uri.encode(mKeyword)
					+ "&table_flag=articles";
			articleListFragment.mArticleList.clear();// 重新设置url，一定要清空原来数据
			articleListFragment.mReachEnd = false;
			articleListFragment.onCacheSuccess(type, info, object);
		}
		// Tells the pager its pages may have changed after either child was updated.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCacheFailed(int type, RequestInfo info, CacheException e) {
		changeLoadingViewState(true);
		if (type == REQUEST_APPS
				&& StringUtil.equals((String) info.mObject, mKeyword)) {
			// On failure the URL and list are still reset, so later paging in the child uses the
			// current keyword.
			appListFragment.mUrl = info.mUri + "&keywords=" + Uri.encode(mKeyword)
					+ "&table_flag=apps";
			appListFragment.mAppList.clear();// 重新设置url，一定要清空原来数据
			appListFragment.mReachEnd = false;
			appListFragment.onCacheFailed(type, info, e);
		}
		if (type == REQUEST_ARTICLES
				&& StringUtil.equals((String) info.mObject, mKeyword)) {
			articleListFragment.mUrl = info.mUri + "&keywords=" + Uri.encode(mKeyword)
					+ "&table_flag=articles";
			articleListFragment.mArticleList.clear();// 重新设置url，一定要清空原来数据
			articleListFragment.mReachEnd = false;
			articleListFragment.onCacheFailed(type, info, e);
		}
		// Only a failure for the current keyword changes this fragment's own view state; a stale
		// one has only ended loading above.
		if (StringUtil.equals((String) info.mObject, mKeyword)) {
			// An app that does not exist shows the empty view rather than the generic failure state.
			if (e.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
				changeEmptyViewState(false);
			} else {
				super.onCacheFailed(type, info, e);
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Returns the last searched keyword, or null before any search.
	 */
	public String getQuery() {
		return mKeyword;
	}
}
