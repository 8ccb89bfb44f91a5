/*
 * Shows a paged, pull-to-refresh list of articles loaded from the "extra_url" argument, and opens
 * an article detail screen on tap. setupViews builds the adapter over mArticleList.
 * onActivityCreated resets paging and calls setupData, which registers a request under
 * REQUST_ID_ARTICLE_LIST. onCacheSuccess appends the parsed page, stores mMoreUrl and switches the
 * pull mode. Pulling down sets isPullDown and restarts from the first page, so the old rows are
 * cleared when the response arrives; pulling up fetches the next page, and mIsLoading and
 * mReachEnd block overlapping requests and requests past the last page.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.market.model.Article;
import android.liqucn.market.model.ArticleListWrapper;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.ArticleDetailActivity;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.adapter.ArticleListAdapter;
import com.cydedex.android.ui.view.LoadingMoreView;
import com.cydedex.android.ui.view.PullToRefreshBase;
import com.cydedex.android.ui.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ArticleListFragment extends BaseListFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * Request code that setupData registers and that both cache callbacks match on.
	 */
	public static final int REQUST_ID_ARTICLE_LIST = 1;

	/**
	 * When mUrl equals this value, setupData sends nothing.
	 */
	public static final String URL_DELAY = "http://delay.url";

	/**
	 * Next-page URL from the last response. It is set to "" to request the first page, both on
	 * start and on pull-down.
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

	protected BaseAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter. Its size being zero decides first-page handling and which
	 * error view appears.
	 */
	protected List<IItem> mArticleList;

	protected String mCurrentRequestUrl;

	public String mUrl;

	/**
	 * One-shot request from setRequestInfo. setupData uses it once and then builds requests from
	 * mUrl and mMoreUrl.
	 */
	private RequestInfo mCustomeRequestInfo;
	
	private PullToRefreshListView list_article;
	/**
	 * Footer that shows the end of the list. It is attached only after the last page arrives.
	 */
	LoadingMoreView moreView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadFromArguments();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.fragment_article_list, null);
		setupViews(inflater, viewRoot);

		return viewRoot;
	}

	private void loadFromArguments() {
		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		mUrl = intent.getStringExtra("extra_url");

		if (StringUtil.isEmpty(mUrl) && mCustomeRequestInfo == null) {
		}
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {
		super.setupViews(inflater, view);
		
		// Built once per view and reused as the end footer, with its image hidden.
		moreView = new LoadingMoreView(getActivity());
		moreView.mLoadViewImage.setVisibility(View.GONE);
		list_article = view.findViewById(R.id.listView_article_list);
		
		//设置上拉下拉
		list_article.setMode(PullToRefreshBase.Mode.BOTH);
		list_article.setOnRefreshListener(this);
		
		// Created here rather than in onCreate, so each new view hierarchy gets a new list and
		// adapter.
		mArticleList = new ArrayList<IItem>();
		mAdapter = new ArticleListAdapter(getActivity(), mArticleList, mIconLoadCompleteListener);
		list_article.setAdapter(mAdapter);
		
		list_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(getActivity() ,"articleInfo");
				Article article = (Article) parent.getAdapter().getItem(position);
				if (article != null) {
					// Appends "&t=" and twice the current time in milliseconds, so each launch
					// gets a different URL. For example, 1000 ms gives "&t=2000".
					ArticleDetailActivity.launch(getActivity(), article.mArticleId, article.mURL + "&t=" + (System.currentTimeMillis() * 2), article.mArticleTitle);
				}

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if("http://appserver-android.appstore.example/request_v9.php?op=app_search".equals(mUrl)){
			return;
		}
		// Paging is reset before the first load, with mMoreUrl set to "" and not null.
		mReachEnd = false;
		mMoreUrl = "";
		setupData();
		changeLoadingViewState(false);

	}

	@Override
	protected void setupData() {
		// The superclass setupData runs before the guards, so it runs even when no request is
		// sent.
		super.setupData();

		if (mReachEnd || mIsLoading) {
			return;
		}

		if (StringUtil.equals(URL_DELAY, mUrl)) {
			return;
		}

		mIsLoading = true;

		RequestInfo request = null;
		
		if (mCustomeRequestInfo != null) {
			request = mCustomeRequestInfo;
			mCustomeRequestInfo = null;
			}else {
				request = ApiRequest.getArticleListRequest(mUrl, mMoreUrl);
			}
		
		// Recorded as the URI of the last request sent.
		mCurrentRequestUrl = request.mUri;
		if (request != null) {
			getCacheManager().register(REQUST_ID_ARTICLE_LIST, request, this);
		}
	}
	
	/**
	 * Analytics page suffix, taken from a tag_id part or the search op of mUrl. It stays null when
	 * neither is found.
	 */
	String event;
	@Override
	public void onResume() {
		super.onResume();
		if(mUrl != null){
			String[] split = mUrl.split("&");
			for (int i = 0;i < split.length ; i++) {
				if (split[i].contains("tag_id")){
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
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set by onPullDownToRefresh so that the next successful response replaces the rows instead of
	 * appending to them. It is cleared once used, and a failure in onCacheFailed leaves it set for
	 * the next success.
	 */
	private boolean isPullDown = false;
	
	@Override
	public void onCacheSuccess(int requestCode, RequestInfo request, Object data) {
		super.onCacheSuccess(requestCode, request, data);
		if (requestCode == REQUST_ID_ARTICLE_LIST || requestCode == SearchResultFragment.REQUEST_ARTICLES) {
			
			// The list is cleared before parsing, so if the response after a pull-down cannot be
			// parsed the list is empty and the data-error view shows.
			if(isPullDown){
				mArticleList.clear();
				mAdapter.notifyDataSetChanged();
				isPullDown = false;
			}
			
			StringUtil.equals(mCurrentRequestUrl, request.mUri);
			ArticleListWrapper wrapper = ApiResponse.getArticleList((String) data);
			if (wrapper == null) {
				if (mArticleList.size() == 0) {
					changeDataErrorViewState(false);
				} else {
					moreView.performLoadError();
				}

				// Ends the refresh gesture on failure too, so the pull spinner does not stay
				// visible.
				mIsLoading = false;
				list_article.onRefreshComplete();
				return;
			}

			// First page: scroll to the top and leave the loading state.
			if (mArticleList.size() == 0) {
				if (wrapper.mArticleList != null) {
					mArticleList.addAll(wrapper.mArticleList);
					
					for (int i = 0; i < wrapper.mArticleList.size(); i++) {
					}
					
					mAdapter.notifyDataSetChanged();
					list_article.getRefreshableView().setSelection(0);
				}
				changeLoadingViewState(true);
				list_article.onRefreshComplete();
			} else {
				if (wrapper.mArticleList != null && wrapper.mArticleList.size() > 0) {
					mArticleList.addAll(wrapper.mArticleList);
					mAdapter.notifyDataSetChanged();
				}
			}

			mIsLoading = false;
			mMoreUrl = wrapper.mMoreUrl;
			
			// The footer is always removed first and re-added only at the end, so the list holds
			// at most one copy of it.
			list_article.getRefreshableView().removeFooterView(moreView);
			
			// At the end, pull-up is turned off by switching to PULL_FROM_START and the footer
			// shows finished. Otherwise both directions stay enabled.
			if (StringUtil.isEmpty(mMoreUrl)) {
				// 没有更多了
				mReachEnd = true;
				
				list_article.onRefreshComplete();
				
				list_article.getRefreshableView().addFooterView(moreView, null, false);
				list_article.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				moreView.performLoadFinish();
			}else{
				list_article.setMode(PullToRefreshBase.Mode.BOTH);
			}
			
			changeLoadingViewState(true);
			list_article.onRefreshComplete();
		} else {
			super.onCacheSuccess(requestCode, request, data);
		}
	}

	@Override
	public void onCacheFailed(int requestCode, RequestInfo request, CacheException exception) {
		if (requestCode == REQUST_ID_ARTICLE_LIST || requestCode == SearchResultFragment.REQUEST_ARTICLES) {
			// Error code -1 takes the data-error view. With rows already shown, another failure
			// shows nothing. Either way the loading flag is cleared so the next pull can retry.
			if (exception.getErrorCode() == CacheException.ERROR_CODE_ILLEGAL_RESPONSE) {
				changeDataErrorViewState(false);
			} else if (mArticleList.size() == 0) {
				changeErrorViewState(false);
			}
			mIsLoading = false;
		} else {
			super.onCacheFailed(requestCode, request, exception);
		}
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		mCustomeRequestInfo = requestInfo;
	}

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clears the end flag and sets mMoreUrl to "" so the request is for page one. setupData
		// still returns if a request is already in flight.
		isPullDown = true;
		mReachEnd = false;
		mMoreUrl = "";
		setupData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// At the end no request is sent, and the gesture is only completed so its spinner stops.
		if(mReachEnd){
			list_article.onRefreshComplete();
		}else{
			setupData();
		}
	}
	
	
}
