/*
 * Builds the home page: four app lists (hot_soft, hot_soft_down, hot_games, hot_games_down)
 * stacked in one scroll view, plus a search entry and a download button with an activity
 * indicator. setupViews creates each list with its own backing list and adapter. onActivityCreated
 * then calls setupData, which registers four requests with the cache manager under distinct IDs,
 * all answered by mOnCacheListener. That listener parses a response, keeps at most ten apps,
 * refreshes the matching adapter and stretches its ListView to full height. A local broadcast
 * receiver and onResume redraw all four lists, and the application's download-count callback
 * toggles the download indicator.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IItem;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.business.DownloadCountBusiness;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.DownloadActivity;
import com.cydedex.android.ui.activity.SearchActivity;
import com.cydedex.android.ui.adapter.AppListAdapter;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.FlikerProgressBar;
import com.cydedex.android.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 * 
 */
@SuppressLint({ "InflateParams", "HandlerLeak" })
public class HomePageFragment extends BaseFragment implements View.OnClickListener,
		DownloadCountBusiness.OnDownloadCountChangeListener {

	// The one scrolling container; each ListView inside is given the full height of its rows, so
	// only this view scrolls.
	private ScrollView scrollView;

	private View mRootView;

	private ImageView search, download_button, img_home_port;
	private FlikerProgressBar progress_bar;
	private TextView hot_soft, hot_soft_down, hot_games, hot_games_down,
			no_more, search_content_edit;

	private ListView hot_soft_list, hot_soft_down_list, hot_games_list,
			hot_games_down_list;

	// Backing lists shared with the four adapters: created in setupViews and refilled in place by
	// mOnCacheListener, so each adapter keeps pointing at the same object.
	protected List<IItem> mSoftList;
	protected List<IItem> mSoftDownList;
	protected List<IItem> mGamesList;
	protected List<IItem> mGamesDownList;

	private AppListAdapter hot_soft_adapter;
	private AppListAdapter hot_soft_down_adapter;
	private AppListAdapter hot_games_adapter;
	private AppListAdapter hot_games_down_adapter;

	// Request IDs, one per list; mOnCacheListener compares a response's ID against them to decide
	// which list it fills.
	public static final int SOFT_HOT = 256;
	public static final int SOFT_DOWN = 512;
	public static final int GAMES_HOT = 768;
	public static final int GAMES_DOWN = 1024;

	// Fires for the install, uninstall, install-failure and download-finish actions; whatever the
	// action, it redraws every adapter built so far.
	private BroadcastReceiver mBaseAppListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (hot_soft_adapter != null) {
				hot_soft_adapter.notifyDataSetChanged();
			}
			if (hot_soft_down_adapter != null) {
				hot_soft_down_adapter.notifyDataSetChanged();
			}
			if (hot_games_adapter != null) {
				hot_games_adapter.notifyDataSetChanged();
			}
			if (hot_games_down_adapter != null) {
				hot_games_down_adapter.notifyDataSetChanged();
			}
		}
	};
	// Single listener for all four list requests; the four branches differ only in which backing
	// list, adapter and ListView they use.
	private OnCacheListener mOnCacheListener = new OnCacheListener() {

		@Override
		public void onCacheSuccess(int requestId, RequestInfo info,
				Object result) {
			if (requestId == SOFT_HOT) {
				// The load view state is set to true before parsing, so it changes even when the
				// response cannot be parsed.
				changeLoadViewState(true);
				AppListWrapper wrapper = ApiResponse.getAppList((String) result);
				// An unparsable response shows the data error view only while this list is still
				// empty; otherwise the items already shown stay.
				if (wrapper == null) {
					if (mSoftList.size() == 0) {
						changeDataErrorViewState(false);
					}
					return;
				}

				mSoftList.clear();
				// At most ten apps are kept: a response of 25 apps gives subList(0, 10), the first
				// ten, while one of 7 is kept whole. addAll copies the elements, so the list does
				// not hold on to the sublist view.
				mSoftList.addAll(wrapper.mAppList.size() > 10 ? wrapper.mAppList
						.subList(0, 10) : wrapper.mAppList);
				hot_soft_adapter.notifyDataSetChanged();
				// Height is recomputed after the data change so the ListView grows to show every
				// row inside the scroll view.
				setListViewHeight(hot_soft_adapter, hot_soft_list);
				no_more.setVisibility(View.VISIBLE);
			} else if (requestId == SOFT_DOWN) {
				changeLoadViewState(true);
				AppListWrapper wrapper = ApiResponse.getAppList((String) result);
				if (wrapper == null) {
					if (mSoftDownList.size() == 0) {
						changeDataErrorViewState(false);
					}
					return;
				}

				mSoftDownList.clear();
				mSoftDownList
						.addAll(wrapper.mAppList.size() > 10 ? wrapper.mAppList
								.subList(0, 10) : wrapper.mAppList);
				hot_soft_down_adapter.notifyDataSetChanged();
				setListViewHeight(hot_soft_down_adapter, hot_soft_down_list);
				no_more.setVisibility(View.VISIBLE);
			} else if (requestId == GAMES_HOT) {
				changeLoadViewState(true);
				AppListWrapper wrapper = ApiResponse.getAppList((String) result);
				if (wrapper == null) {
					if (mGamesList.size() == 0) {
						changeDataErrorViewState(false);
					}
					return;
				}

				mGamesList.clear();
				mGamesList.addAll(wrapper.mAppList.size() > 10 ? wrapper.mAppList
						.subList(0, 10) : wrapper.mAppList);
				hot_games_adapter.notifyDataSetChanged();
				setListViewHeight(hot_games_adapter, hot_games_list);
				no_more.setVisibility(View.VISIBLE);
			} else if (requestId == GAMES_DOWN) {
				changeLoadViewState(true);
				AppListWrapper wrapper = ApiResponse.getAppList((String) result);
				if (wrapper == null) {
					if (mGamesDownList.size() == 0) {
						changeDataErrorViewState(false);
					}
					return;
				}

				mGamesDownList.clear();
				mGamesDownList
						.addAll(wrapper.mAppList.size() > 10 ? wrapper.mAppList
								.subList(0, 10) : wrapper.mAppList);
				hot_games_down_adapter.notifyDataSetChanged();
				setListViewHeight(hot_games_down_adapter, hot_games_down_list);
				no_more.setVisibility(View.VISIBLE);
			} else {
				onCacheSuccess(requestId, info, result);
			}
		}

		@Override
		public void onCacheFailed(int requestId, RequestInfo info,
				CacheException ex) {
			// A failure of any request, whatever its ID, switches to the error view state.
			changeErrorViewState(false);
		}

	};

	// ------------- lifecycle -------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests are registered only here, after onCreateView has run setupViews, because the
		// callbacks write into lists and adapters created there.
		setupData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_homepage, null);
		setupViews(inflater, mRootView);
		return mRootView;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View root) {
		super.setupViews(inflater, root);

		scrollView = root.findViewById(R.id.scrollView);
		search = root.findViewById(R.id.button_search);
		search.setOnClickListener(this);

		search_content_edit = root
				.findViewById(R.id.search_content_edit);
		search_content_edit.setOnClickListener(this);

		download_button = root.findViewById(R.id.download_button);
		download_button.setOnClickListener(this);

		progress_bar = root
				.findViewById(R.id.progress_bar);
		img_home_port = root.findViewById(R.id.img_home_port);
		hot_soft = root.findViewById(R.id.hot_soft);
		hot_soft_list = root.findViewById(R.id.hot_soft_list);
		// No divider and no overscroll glow; with dividers removed, the sum of row heights in
		// setListViewHeight is the whole list height.
		hot_soft_list.setDivider(null);
		hot_soft_list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mSoftList = new ArrayList<IItem>();
		// The adapter wraps mSoftList directly, so rows change by filling that list and calling
		// notifyDataSetChanged.
		hot_soft_adapter = new AppListAdapter(getActivity(), mSoftList, null,
				AppListFragment.VIEW_TYPE_ZHUANTI_LIST);
		hot_soft_adapter.setShowSummary(true);
		hot_soft_list.setAdapter(hot_soft_adapter);
		hot_soft_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast requires every item in these lists to be an App; the tap opens that
				// app's detail screen.
				App item = (App) parent.getAdapter().getItem(position);
				Helper.startAppDetailActivity(getActivity(), item);
			}
		});

		hot_soft_down = root.findViewById(R.id.hot_soft_down);
		hot_soft_down_list = root
				.findViewById(R.id.hot_soft_down_list);
		hot_soft_down_list.setDivider(null);
		hot_soft_down_list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mSoftDownList = new ArrayList<IItem>();
		hot_soft_down_adapter = new AppListAdapter(getActivity(),
				mSoftDownList, null, AppListFragment.VIEW_TYPE_ZHUANTI_LIST);
		hot_soft_down_adapter.setShowSummary(true);
		hot_soft_down_list.setAdapter(hot_soft_down_adapter);
		hot_soft_down_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				App item = (App) parent.getAdapter().getItem(position);
				Helper.startAppDetailActivity(getActivity(), item);
			}
		});

		hot_games = root.findViewById(R.id.hot_games);
		hot_games_list = root.findViewById(R.id.hot_games_list);
		hot_games_list.setDivider(null);
		hot_games_list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mGamesList = new ArrayList<IItem>();
		hot_games_adapter = new AppListAdapter(getActivity(), mGamesList, null,
				AppListFragment.VIEW_TYPE_ZHUANTI_LIST);
		hot_games_adapter.setShowSummary(true);
		hot_games_list.setAdapter(hot_games_adapter);
		hot_games_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				App item = (App) parent.getAdapter().getItem(position);
				Helper.startAppDetailActivity(getActivity(), item);
			}
		});

		hot_games_down = root.findViewById(R.id.hot_games_down);
		hot_games_down_list = root
				.findViewById(R.id.hot_games_down_list);
		hot_games_down_list.setDivider(null);
		hot_games_down_list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mGamesDownList = new ArrayList<IItem>();
		hot_games_down_adapter = new AppListAdapter(getActivity(),
				mGamesDownList, null, AppListFragment.VIEW_TYPE_ZHUANTI_LIST);
		hot_games_down_adapter.setShowSummary(true);
		hot_games_down_list.setAdapter(hot_games_down_adapter);
		hot_games_down_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				App item = (App) parent.getAdapter().getItem(position);
				Helper.startAppDetailActivity(getActivity(), item);
			}
		});

		no_more = root.findViewById(R.id.no_more);

		((MarketApplication) getActivity().getApplication())
				.registerDownloadingCountChangeListener(this);
		// Starts with the load view state false before any request is sent; each success branch
		// sets it to true. The download-count listener registered just above is removed in
		// onDestroyView.
		changeLoadViewState(false);
	}

	@Override
	protected void setupData() {
		super.setupData();
		// Four requests, each with its own ID and the shared listener; the second argument is an
		// empty string for all four.
		RequestInfo info1 = ApiRequest
				.getAppListRequest(
						"http://api.market.example/request_v9.php?op=bangdan_list&orderby=rj_rise",
						"");
		getCacheManager().register(SOFT_HOT, info1, mOnCacheListener);
		RequestInfo info2 = ApiRequest
				.getAppListRequest(
						"http://api.market.example/request_v9.php?op=bangdan_list&orderby=rj_download",
						"");
		getCacheManager().register(SOFT_DOWN, info2, mOnCacheListener);
		RequestInfo info3 = ApiRequest
				.getAppListRequest(
						"http://api.market.example/request_v9.php?op=bangdan_list&orderby=yx_rise",
						"");
		getCacheManager().register(GAMES_HOT, info3, mOnCacheListener);
		RequestInfo info4 = ApiRequest
				.getAppListRequest(
						"http://api.market.example/request_v9.php?op=bangdan_list&orderby=yx_download",
						"");
		getCacheManager().register(GAMES_DOWN, info4, mOnCacheListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume every adapter built so far is told to redraw, then the broadcast receiver
		// is registered and the page view is reported to the analytics agent under the class's
		// simple name.
		if (hot_soft_adapter != null) {
			hot_soft_adapter.notifyDataSetChanged();
		}
		if (hot_soft_down_adapter != null) {
			hot_soft_down_adapter.notifyDataSetChanged();
		}
		if (hot_games_adapter != null) {
			hot_games_adapter.notifyDataSetChanged();
		}
		if (hot_games_down_adapter != null) {
			hot_games_down_adapter.notifyDataSetChanged();
		}

		registerIntentReceivers();

		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends the page view started in onResume, under the same name.
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	@Override
	public void onDestroyView() {
		// Removes the download-count listener added in setupViews, so onChange is not called for
		// views of a destroyed layout.
		super.onDestroyView();
		((MarketApplication) getActivity().getApplication())
				.unregisterDownloadingCountChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The broadcast receiver is removed only here, not in onPause, so it keeps redrawing the
		// lists while the page is paused.
		unregisterIntentReceivers();
	}

	private void registerIntentReceivers() {
		// The six action strings must match what the sender broadcasts; the receiver is registered
		// with the local broadcast manager, so only broadcasts sent through it inside this app
		// reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("liqu.intent.action.APK_INSTALLING");
		filter.addAction("liqu.intent.action.APK_UNINSTALLING");
		filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
		filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
		filter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
		filter.addAction("liqu.intent.action.DOWNLOAD_FINISH");
		getLocalBroadcastManager().registerReceiver(mBaseAppListReceiver,
				filter);
	}

	private void unregisterIntentReceivers() {
		getLocalBroadcastManager().unregisterReceiver(mBaseAppListReceiver);
	}

	@Override
	public View[] getContentViews() {
		// The scroll view, which holds all four lists, is the only content view returned.
		return new View[] { scrollView };
	}

	/**
	 * 
	 * 功 能 显示完整数据的ListView
	 */
	private void setListViewHeight(ListAdapter adapter, ListView listView) {
		// Sums the natural heights of all rows and sets that as the ListView's height, so a list
		// inside the scroll view shows every row instead of scrolling on its own; ten rows of 120
		// px give a height of 1200 px.
		int totalHeight = 0;

		for (int i = 0, len = adapter.getCount(); i < len; i++) { // adapter.getCount()返回数据项的数目
			// Each row is inflated fresh with no recycled view; measure(0, 0) then gives it an
			// unspecified size, so it reports the height its content wants.
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Width fills the parent; only the height comes from the sum.
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = totalHeight;

		listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		// The search field and the search button act the same way, logging a search event and
		// opening the search screen; the download button opens the download screen.
		switch (v.getId()) {
		case R.id.search_content_edit:

			MobclickAgent.onEvent(getActivity(), "search");

			GlobalUtil.startActivity(getActivity(), SearchActivity.class);
			break;

		case R.id.button_search:
			MobclickAgent.onEvent(getActivity(), "search");

			GlobalUtil.startActivity(getActivity(), SearchActivity.class);
			break;

		case R.id.download_button:
			Intent intent = new Intent(getActivity(), DownloadActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onChange(int downloadingCount) {
		// A positive count shows the progress bar and the image. Zero hides the bar but keeps its
		// space (INVISIBLE) and removes the image from the layout (GONE).
		if (downloadingCount > 0) {
			if (progress_bar != null) {
				progress_bar.setVisibility(View.VISIBLE);
			}
			img_home_port.setVisibility(View.VISIBLE);
		} else {
			if (progress_bar != null) {
				progress_bar.setVisibility(View.INVISIBLE);
			}
			img_home_port.setVisibility(View.GONE);
		}
	}

}
