/*
 * Shows app categories as a list. Once the activity exists, a cached request for the category list
 * is registered, and its result is parsed and appended to a list that the adapter reads directly.
 * The view must be built before setupData runs, because the success callback notifies mAdapter,
 * which setupViews creates; Android calls onCreateView before onActivityCreated, which keeps that
 * order. A failed or unparseable response switches to an error view instead of the list. Page
 * start and end are reported to analytics in onResume and onPause.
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

public class AppCategoryFragment extends BaseFragment {
  private ListView listView;
  private BaseAdapter<IItem> mAdapter;
  /**
   * Backing list handed to the adapter by reference; it is cleared and refilled in place rather
   * than replaced, so the adapter keeps reading the same object.
   */
  private List<IItem> categorys;
  private CategoryList categoryList;
  private static final int REQUEST_ID_CATEGORY = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    categorys = new ArrayList<IItem>();

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupData();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_app_category_list,
        null);
    setupViews(inflater, rootView);
    return rootView;
  }

  @Override
  protected void setupViews(LayoutInflater inflater, View rootView) {
    super.setupViews(inflater, rootView);

    listView = rootView.findViewById(R.id.listview);
    listView.setDivider(null);
    mAdapter = new AppCategoryAdapter(getActivity(), categorys);
    listView.setAdapter(mAdapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
    MobclickAgent.onPageStart(getClass().getSimpleName());
  }
  @Override
  protected void setupData() {
    super.setupData();
    // Clearing first keeps a repeat call from appending a second copy of the categories on top of
    // the old ones.
    categorys.clear();
    getCacheManager().register(REQUEST_ID_CATEGORY,
        ApiRequest.getCategoryRequest(), this);
    changeLoadingViewState(false);
  }

  @Override
  public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
    super.onCacheSuccess(requestId, info, result);
    if (requestId == REQUEST_ID_CATEGORY) {
      categoryList = ApiResponse.getCategoryEntyList((String) result);
      // A null parse result means the body could not be read as a category list. A parsed list
      // with a null mRj still ends the loading state but adds nothing.
      if (categoryList != null) {
        if (categoryList.mRj != null) {
          categorys.addAll(categoryList.mRj);
          mAdapter.notifyDataSetChanged();
        }
        changeLoadingViewState(true);
      } else {
        changeDataErrorViewState(false);
      }

    } else {
      super.onCacheSuccess(requestId, info, result);
    }
  }

  @Override
  public void onCacheFailed(int requestId, RequestInfo info,
      CacheException exception) {
    if (requestId == REQUEST_ID_CATEGORY) {
      // Any failure of the category request replaces the list with the error view; other request
      // ids are left to the superclass.
      changeErrorViewState(false);
    } else {
      super.onCacheFailed(requestId, info, exception);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(getClass().getSimpleName());
  }

}
