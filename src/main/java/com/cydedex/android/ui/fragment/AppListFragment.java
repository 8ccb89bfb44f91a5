/*
 * Shows a paged list of apps loaded from the URL in the fragment arguments, and opens a detail
 * screen when a row is tapped. onCreate reads the arguments and builds the adapter over mAppList.
 * onActivityCreated calls setupData, which registers a request with the cache manager under code
 * 256. onCacheSuccess appends the parsed page and stores the next-page URL in mMoreUrl, so each
 * later setupData call asks for the following page. mIsLoading and mReachEnd gate setupData so
 * only one request runs at a time and none is sent after the last page, while setUrl restarts
 * paging with a different period token.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.IItem;
import android.liqucn.market.view.FlowLayout;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.listener.CanScroll;
import com.cydedex.android.listener.ScrollListenerListView;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.adapter.AppListAdapter;
import com.cydedex.android.ui.util.Helper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用列表页面
 */
@SuppressLint("InflateParams")
public class AppListFragment extends BaseAppListFragment {
	/**
	 * Argument keys that loadFromArguments reads through BaseActivity.fragmentArgumentsToIntent.
	 */
	public static final String EXTRA_VIEW_TYPE = "extra_view_type";
	public static final String EXTRA_SHOW_SUMMARY = "extra_show_summary";
	public static final String EXTRA_JUMP_TYPE = "extra_jump_type";
	/**
	 * When mUrl equals this value, setupData returns without sending a request, and mIsLoading
	 * stays false.
	 */
	public static final String URL_DELAY = "http://delay.url";

	/**
	 * 正常
	 */
	public final static int VIEW_TYPE_NORMAL = 0;

	/**
	 * 排行榜样式
	 */
	public final static int VIEW_TYPE_RANK = 1;

	/**
	 * 复选框
	 */
	public final static int VIEW_TYPE_CHECKBOX = 2;

	/**
	 * 排行榜下载，特殊的 View.
	 */
	public final static int VIEW_TYPE_RANK_DOWNLOAD = 3;

	/**
	 * 专题特殊的ListView
	 */
	public final static int VIEW_TYPE_ZHUANTI_LIST = 4;

	/**
	 * 动态加载时 更改padding为-1不改变
	 */
	public final static int VIEW_PADDING_NOCHANGE = -1;

	/**
	 * Chooses which detail screen onItemClick opens. It is read from EXTRA_JUMP_TYPE and defaults
	 * to JUMP_TYPE_APP_DETAIL.
	 */
	public final static int JUMP_TYPE_APP_DETAIL = 1;
	public final static int JUMP_TYPE_ZHUTI_DETAIL = 2;

	/**
	 * Keyed by package name, so a package that repeats across pages keeps only its latest App.
	 * getCheckedItem returns this map as is.
	 */
	private Map<String, IItem> mCheckedItem = null;

	/**
	 * Next-page URL from the last response, and null for the first page. It is passed with mUrl to
	 * ApiRequest.getAppListRequest; an empty or null value in a response ends paging.
	 */
	protected String mMoreUrl;

	/**
	 * 无更多数据
	 */
	protected volatile boolean mReachEnd;

	/**
	 * 正在加载
	 */
	protected volatile boolean mIsLoading;

	/**
	 * Backing list shared with mAdapter, so rows appended here show after notifyDataSetChanged.
	 * Its size being zero decides first-page handling and which error view a failure shows.
	 */
	protected List<IItem> mAppList;
	private int mViewType;
	private int mJumpType;
	private View mRootView;

	private boolean mViewTypeCheckboxDefault;

	/**
	 * URI of the request setupData last sent. onCacheSuccess drops code-256 responses whose URI
	 * differs, such as one for a list that setUrl has since replaced.
	 */
	protected String mCurrentRequestUrl;

	public String mUrl;
	private boolean mShowSummary;

	/**
	 * One-shot request stored by setRequestInfo. setupData uses it in place of building one and
	 * then clears it, so later pages are built from mUrl and mMoreUrl.
	 */
	private RequestInfo mCustomeRequestInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the adapter is built, because the adapter takes mViewType.
		loadFromArguments(getArguments());

		mMoreUrl = null;
		mAppList = new ArrayList<>();
		// This assigns the base-class field, so BaseAppListFragment's broadcast receiver refreshes
		// this adapter.
		mAdapter = new AppListAdapter(getActivity(), mAppList, mIconLoadCompleteListener, mViewType);
	}

	private void loadFromArguments(Bundle arguments) {
		// Absent extras fall back to a shown summary, VIEW_TYPE_NORMAL and JUMP_TYPE_APP_DETAIL.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mUrl = intent.getStringExtra("extra_url");
		mShowSummary = intent.getBooleanExtra(EXTRA_SHOW_SUMMARY, true);
		mViewType = intent.getIntExtra(EXTRA_VIEW_TYPE, VIEW_TYPE_NORMAL);
		mJumpType = intent.getIntExtra(EXTRA_JUMP_TYPE, JUMP_TYPE_APP_DETAIL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mRootView is kept so that setupTagView can find the tag ViewStub when the first page
		// arrives.
		mRootView = inflater.inflate(R.layout.fragment_app_list, null);
		setupViews(inflater, mRootView);

		return mRootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {
		super.setupViews(inflater, view);

		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row is cast to App, so the adapter may hold only App items.
				App app = (App) parent.getAdapter().getItem(position);

				if (mJumpType == JUMP_TYPE_APP_DETAIL) {
					Helper.startAppDetailActivity(view.getContext(), app);
				} else if (mJumpType == JUMP_TYPE_ZHUTI_DETAIL) {
					// Opens AppDetailActivity directly with the app id, the app name and the value
					// 2.
					AppDetailActivity.launch(getActivity(), app.mId, app.mName, 2);
				}

			}
		});
		getListView().setOnScrollListener(new ScrollListenerListView(getActivity(), scrollListener, getListView()));
	}

	@Override
	protected void setupData() {
		// Returns while a request is in flight or after the last page, so repeated scroll triggers
		// never send overlapping or past-the-end requests.
		if (mReachEnd || mIsLoading) {
			return;
		}

		if (StringUtil.equals(URL_DELAY, mUrl)) {
			return;
		}

		// Set before registering, so a second call returns at the guard above. onCacheSuccess and
		// onCacheFailed clear it again.
		mIsLoading = true;

		RequestInfo request = null;
		if (mCustomeRequestInfo != null) {
			request = mCustomeRequestInfo;
			mCustomeRequestInfo = null;
		} else
			request = ApiRequest.getAppListRequest(mUrl, mMoreUrl);
		mCurrentRequestUrl = request.mUri;
		if (request != null) {
			getListView().performLoading();
			// 256 is the request code that onCacheSuccess and onCacheFailed match on.
			getCacheManager().register(256, request, this);
		}
	}

	/**
	 * Analytics page suffix taken from mUrl in onResume. onPause ends the page with the same name.
	 */
	private String event;

	@Override
	public void onResume() {
		super.onResume();
		if(mUrl != null){
			// Scans the "&"-separated parts of mUrl, and a later match overwrites an earlier one.
			// For example, "...?op=list&orderby=down&tag_id=5" gives "tag_id=5". With no match,
			// event keeps its old value, which starts as null and then appears as "null" in the
			// name.
			String[] split = mUrl.split("&");
			for (int i = 0;i < split.length ; i++) {
				if (split[i].contains("orderby")){
					event = split[i];
				}else if(split[i].contains("nodeid")){
					event = split[i];
				}else if (split[i].contains("tag_id")){
					event = split[i];
				}else if(split[i].contains("op=app_search")){
					event = "Search";
				}
			}
		}
		MobclickAgent.onPageStart(this.getClass().getSimpleName()+"_"+event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName()+"_"+event);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// For the search URL nothing loads at this point. The list stays empty until a response
		// with SearchResultFragment.REQUEST_APPS, which onCacheSuccess also accepts, is delivered.
		if("http://appserver-android.appstore.example/request_v9.php?op=app_search".equals(mUrl)){
			return;
		}

		setupData();
	}

	@Override
	public void onCacheSuccess(int requestCode, RequestInfo request, Object data) {
		if (requestCode == 256 || requestCode == SearchResultFragment.REQUEST_APPS) {
			// A page of a list that setUrl has since replaced is dropped; the search hand-off
			// is its own first page.
			if (requestCode == 256 && !StringUtil.equals(mCurrentRequestUrl, request.mUri)) {
				return;
			}
			// A null wrapper means the data could not be parsed. An empty list then shows the
			// data-error view, otherwise the footer shows an error. The loading flag is cleared
			// either way, so a later setupData call can retry.
			AppListWrapper wrapper = ApiResponse.getAppList((String) data);
			if (wrapper == null) {
				if (mAppList.size() == 0) {
					changeDataErrorViewState(false);
				} else {
					getListView().performLoadError();
				}

				mIsLoading = false;
				return;
			}

			// In checkbox-default mode every app of each page is put into the checked map under
			// its package name.
			if (mViewTypeCheckboxDefault && wrapper.mAppList != null) {
				for (App app : wrapper.mAppList) {
					mCheckedItem.put(app.mPackageName, app);
				}
			}

			// First page: tags are added only at this point, so they appear once above the list,
			// and setSelection(0) scrolls to the top. If this page holds no app list, mAppList
			// stays empty and the next page is again handled as a first page.
			if (mAppList.size() == 0) {
				if (wrapper.mAppList != null) {
					if (wrapper.mAppTagList != null && wrapper.mAppTagList.size() > 0) {
						setupTagView(wrapper.mAppTagList);
					}

					mAppList.addAll(wrapper.mAppList);
					mAdapter.notifyDataSetChanged();
					getListView().setSelection(0);
				}
			} else {
				// Later pages are appended only when they hold at least one app.
				if (wrapper.mAppList != null && wrapper.mAppList.size() > 0) {
					mAppList.addAll(wrapper.mAppList);
					mAdapter.notifyDataSetChanged();
				}
			}

			mIsLoading = false;

			// The next page's URL replaces the old one. When it is empty or null the footer shows
			// finished, and setupData returns at its guard until setUrl resets mReachEnd.
			mMoreUrl = wrapper.mMoreUrl;
			if (StringUtil.isEmpty(mMoreUrl)) {
				// 没有更多了
				mReachEnd = true;
				getListView().performLoadFinish();

				return;
			}
		} else {
			super.onCacheSuccess(requestCode, request, data);
		}
	}

	@Override
	public void onCacheFailed(int requestCode, RequestInfo request, CacheException exception) {
		if (requestCode == 256 || requestCode == SearchResultFragment.REQUEST_APPS) {
			// Error code -1 takes the data-error view; either way loading ends, so retry can
			// load again.
			if (exception.getErrorCode() == CacheException.ERROR_CODE_ILLEGAL_RESPONSE) {
				changeDataErrorViewState(false);
			} else if (mAppList.size() == 0) {
				changeErrorViewState(false);
			} else {
				getListView().performLoadError();
			}

			mIsLoading = false;
		} else {
			super.onCacheFailed(requestCode, request, exception);
		}
	}

	private void setupTagView(List<AppTag> tagList) {
		// ViewStub.inflate swaps the stub out of the layout, so on a later call this lookup finds
		// nothing and no second tag row is built.
		ViewStub tagLayout = mRootView.findViewById(R.id.list_tag_viewstub);
		if (tagLayout != null) {
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The AppTag is attached by createTagView. Tapping the tag opens
					// AppListActivity filtered by that tag.
					AppTag tag = (AppTag) view.getTag();
					if (tag == null) {
						return;
					}

					AppListActivity.launchForTag(view.getContext(), tag);
				}
			};

			FlowLayout v = (FlowLayout) tagLayout.inflate();
			for (AppTag tag : tagList) {
				v.addView(createTagView(tag, listener));
			}
		}
	}

	private TextView createTagView(AppTag tag, View.OnClickListener listener) {
		TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.app_tag_item, null);
		textView.setOnClickListener(listener);
		textView.setText(tag.mName);
		textView.setTag(tag);
		return textView;
	}

	/**
	 * Returns the live map, not a copy, and it may be null.
	 */
	public Map<String, IItem> getCheckedItem() {
		return mCheckedItem;
	}

	/**
	 * 刷新被选中的 排名变化
	 */
	public void refreshAdapter() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Restarts paging from page one. It clears both flags and mMoreUrl, swaps the current period
	 * token in mUrl for the new one, empties the list and sends a new request. For example, with
	 * time "day" and mUrl ending "orderby=day", setUrl("week") gives "orderby=week", and time
	 * becomes "week". String.replace swaps every occurrence of the token.
	 */
	public void setUrl(String url) {
		mReachEnd = false;
		// Reset even if a request is in flight. When the stale response arrives, the URI check in
		// onCacheSuccess discards it.
		mIsLoading = false;
		mUrl = mUrl.replace(time, url);
		mMoreUrl = null;
		time = url;
		clearList();
		getListView().performLoading();
		setupData();
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		// The stored request is used by the next setupData call, and only that call.
		this.mCustomeRequestInfo = requestInfo;
	}

	/**
	 * 清除list集合
	 */
	public void clearList() {
		mAppList.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Period token currently inside mUrl that setUrl replaces. It starts as "day".
	 */
	private String time = "day";
	private CanScroll scrollListener;

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	public void setScrollListener(CanScroll scrollListener) {
		this.scrollListener = scrollListener;
	}

}
