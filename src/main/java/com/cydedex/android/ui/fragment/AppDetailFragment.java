/*
 * Shows the detail page for one app passed in the fragment arguments: its category, up to four hot
 * apps, a collapsible description, update notes and a horizontally scrolling screenshot gallery.
 * It then fetches related apps to fill a second grid. onCreate reads the arguments and screen
 * width, onCreateView builds every view from that data and starts the related-app request, and the
 * cache callbacks fill the guess grid when the response arrives. mIsLoading and mReachEnd gate the
 * request so only one is outstanding, and none is sent when there is no detail. Screenshot clicks
 * share a set of URLs with the gallery adapter and the application data store.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.IItem;
import android.liqu.market.model.RelateAppWrapper;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.ViewUtil;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.ScreenshotActivity;
import com.cydedex.android.ui.adapter.AppDetailScreenshotAdapter;
import com.cydedex.android.ui.adapter.NecessaryAdapter;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.FlatGallery;
import com.cydedex.android.util.MyConvert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressLint("InflateParams")
public class AppDetailFragment extends LazyLoadFragment {
  private LinearLayout detail_hot;
  private TextView category_text, guess_like;
  private View mRootView;
  private AppDetail mAppDetail;

  private GridView hot_list, guess_list;
  private NecessaryAdapter mHotAdapter, mGuessAdapter;
  protected List<IItem> mHotList, mGuessList;
  /**
   * Set true when no detail was supplied, which makes setupData do nothing.
   */
  private volatile boolean mReachEnd;
  /**
   * True while the related-app request is pending; every outcome of that request resets it, so
   * setupData may send another.
   */
  private volatile boolean mIsLoading;
  /**
   * Read from extra_view_type with a default of 1; only the value 2 changes the layout, in
   * setupViews.
   */
  private int mViewType;
  public static final int SCREEN_ACTIVITY = 999;
  /**
   * Character limit, read from resources, past which the description is shown cut down with an
   * ellipsis.
   */
  private int mDescMaxWords;
  private View mScreenshotRootView;
  private FlatGallery mScreenshotGallery;
  private AppDetailScreenshotAdapter mScreenshotAdapter;
  /**
   * Screen width in pixels, taken from the right edge of the screen rectangle; the screenshot
   * indicator is sized and positioned against it.
   */
  private int mScreenWidth;
  /**
   * URLs of screenshots the user has tapped to reveal while image loading is off. The same set
   * object goes to the screenshot adapter and, on a later click, into application data.
   */
  private HashSet<String> mScreenshotClickToShowUrlSet;

  private TextView mDescMoreButton;

  private TextView mDescTextView;

  private TextView mUpdateDescTextView;

  private TextView mUpdateDescMoreButton;

  private View mUpdateDescRootView;

  private View mScreenshotIndicator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupViews reads the fields of this detail directly, so the argument must be present under
    // extra_data.
    mAppDetail = (AppDetail) getArguments().getSerializable("extra_data");

    mDescMaxWords = getResources().getInteger(R.integer.desc_default_words);
    mViewType = getArguments().getInt("extra_view_type", 1);
    mScreenWidth = DeviceUtil.getScreenRect(getActivity()).right;

    mScreenshotClickToShowUrlSet = new HashSet<String>();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mScreenshotAdapter != null) {
      // 通知数据有改变
      mScreenshotAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_app_detail, container, false);
    setupViews(inflater, mRootView);
    // Without a detail no related-app request is made, because mReachEnd then blocks setupData for
    // the life of the fragment.
    if (mAppDetail != null) {
      setupData();
    } else {
      mReachEnd = true;
    }
    return mRootView;
  }

  @Override
  protected void setupViews(LayoutInflater inflater, View rootView) {
    super.setupViews(inflater, rootView);
    detail_hot = rootView.findViewById(R.id.detail_hot);
    category_text = rootView.findViewById(R.id.category_text);
    guess_like = rootView.findViewById(R.id.guess_like);
    category_text.setText(mAppDetail.mCategory);
    hot_list = rootView.findViewById(R.id.hot_list);
    hot_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    hot_list.setFocusable(false);

    guess_list = rootView.findViewById(R.id.guess_list);
    guess_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    guess_list.setFocusable(false);

    mHotList = new ArrayList<IItem>();
    // At most the first four hot apps are kept, which fills one row in the four-column sizing of
    // setGridViewHeight.
    mHotList.addAll(mAppDetail.mHotApps.size() > 4 ? mAppDetail.mHotApps
        .subList(0, 4) : mAppDetail.mHotApps);
    mHotAdapter = new NecessaryAdapter(getActivity(), mHotList, true);
    hot_list.setAdapter(mHotAdapter);
    hot_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        App app = (App) parent.getAdapter().getItem(position);
        Helper.startAppDetailActivity(getActivity(), app);
      }
    });
    // setGridViewHeight measures item 0, so it is only called when the list has at least one
    // entry; otherwise the whole hot section is hidden.
    if (mHotList.size() > 0) {
      setGridViewHeight(mHotAdapter, hot_list);
      detail_hot.setVisibility(View.VISIBLE);
    } else {
      detail_hot.setVisibility(View.GONE);
    }

    // The guess grid starts empty and is filled by onCacheSuccess once related apps arrive.
    mGuessList = new ArrayList<IItem>();
    mGuessAdapter = new NecessaryAdapter(getActivity(), mGuessList, true);
    guess_list.setAdapter(mGuessAdapter);
    guess_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        App app = (App) parent.getAdapter().getItem(position);
        Helper.startAppDetailActivity(getActivity(), app);

      }
    });

    mScreenshotRootView = rootView.findViewById(R.id.detail_screenshot_root);
    mDescTextView = rootView.findViewById(R.id.desc_txt);
    mDescTextView.setMovementMethod(LinkMovementMethod.getInstance());
    mDescMoreButton = rootView.findViewById(R.id.more_btn);
    mDescMoreButton.setText(getString(R.string.btn_detail_more));
    mDescMoreButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (mDescMoreButton.getVisibility() == View.GONE) {
          return;
        }
        // The tag holds whether the text is expanded. It is null before the first click, which
        // counts as collapsed, so the first click shows the full HTML description.
        Boolean flag = (Boolean) v.getTag();
        if (flag != null && flag) {
          // 展开模式
          mDescTextView.setText(getDetailCollapseText());
          mDescMoreButton.setText(getString(R.string.btn_detail_more));
          mDescMoreButton.setTag(false);
        } else {
          // 平铺模式
          mDescTextView.setText(Html.fromHtml(mAppDetail.mDescription));
          mDescMoreButton.setText(getString(R.string.btn_detail_less));
          mDescMoreButton.setTag(true);
        }
      }
    });

    mUpdateDescRootView = rootView.findViewById(R.id.detail_update_desc_root);
    mUpdateDescTextView = rootView.findViewById(R.id.update_desc_txt);
    mUpdateDescTextView.setMovementMethod(LinkMovementMethod.getInstance());
    mUpdateDescMoreButton = rootView.findViewById(R.id.update_more_btn);
    mUpdateDescMoreButton.setText(getString(R.string.btn_detail_more));

    mScreenshotGallery = rootView.findViewById(R.id.gallery);
    mScreenshotGallery.setFocusable(false);
    mScreenshotIndicator = rootView.findViewById(R.id.screenshot_indicator);

    setupAppDesc();
    setupAppDetailScreenshot();

    switch (mViewType) {
      case 1:
        // 普通列表打开方式，不处理
        break;
      case 2:
        // 专题打开方式
        ViewUtil.setText((TextView) mRootView.findViewById(R.id.desc_title_text), R.string.zhuti_detail_desc);
        break;
    }
  }

  /**
   * Sizes a grid to show all its rows without scrolling, assuming four columns and equal item
   * heights. The first item is measured with unspecified specs, then multiplied by the row count
   * rounded up, and 10 dp is added. For 6 items, 6 % 4 = 2 gives 6 / 4 + 1 = 2 rows. The adapter
   * must have at least one item because item 0 is inflated.
   */
  private void setGridViewHeight(ListAdapter adapter, GridView gridView) {
    View listItem = adapter.getView(0, null, gridView);
    listItem.measure(0, 0);
    int totalHeight = listItem.getMeasuredHeight()
        * (adapter.getCount() % 4 > 0 ? adapter.getCount() / 4 + 1
            : adapter.getCount() / 4);
    ViewGroup.LayoutParams params = gridView.getLayoutParams();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = totalHeight + MyConvert.dp2px(10.0F);
    gridView.setLayoutParams(params);
  }

  /**
   * Renders the HTML description and, when the rendered text is longer than mDescMaxWords
   * characters, keeps only that many and appends an ellipsis. With a limit of 100, a 250-character
   * text becomes 100 characters plus "...", while shorter text is returned whole.
   */
  private CharSequence getDetailCollapseText() {
    Spanned src = Html.fromHtml(mAppDetail.mDescription);
    return src.length() > mDescMaxWords ? new SpannableStringBuilder().append(
        src, 0, mDescMaxWords).append("...") : src;
  }

  private CharSequence getUpdateDetailCollapseText() {
    Spanned src = Html.fromHtml(mAppDetail.mUpdateFeature);
    return src.length() > mDescMaxWords ? new SpannableStringBuilder().append(
        src, 0, mDescMaxWords).append("...") : src;
  }

  /**
   * An empty description leaves the text view untouched and hides the more button.
   */
  private void setupAppDesc() {
    if (!TextUtils.isEmpty(mAppDetail.mDescription)) {
      if (mAppDetail.mDescription.length() > mDescMaxWords) {
        mDescTextView.setText(getDetailCollapseText());
        mDescMoreButton.setVisibility(View.VISIBLE);
      } else {
        mDescTextView.setText(Html.fromHtml(mAppDetail.mDescription));
        mDescMoreButton.setVisibility(View.GONE);
      }
    } else {
      mDescMoreButton.setVisibility(View.GONE);
    }

    // The update section shows the full update text and is hidden entirely when there is none.
    if (!TextUtils.isEmpty(mAppDetail.mUpdateFeature)) {
      mUpdateDescTextView.setText(Html.fromHtml(mAppDetail.mUpdateFeature));
      mUpdateDescRootView.setVisibility(View.VISIBLE);
    } else {
      mUpdateDescRootView.setVisibility(View.GONE);
    }
  }

  private void setupAppDetailScreenshot() {
    if (mAppDetail.mScreenshotList == null
        || mAppDetail.mScreenshotList.size() == 0) {
      // 处理容错，虽然不应该发生
      mScreenshotRootView.setVisibility(View.GONE);
      return;
    }
    // The adapter receives the shared URL set, so additions made in the click listener reach it
    // after notifyDataSetChanged.
    mScreenshotAdapter = new AppDetailScreenshotAdapter(getActivity(),
        mAppDetail.mScreenshotList, mAppDetail.mScreenshotInfo, mScreenshotClickToShowUrlSet);
    mScreenshotGallery.setAdapter(mScreenshotAdapter);
    mScreenshotGallery
        .setOnScrollChangeListener(new FlatGallery.OnScrollChangeListener() {

          @Override
          public void onScrollChanged(int currentScrollX,
              int availableScrollRange) {
            // The indicator width depends on screenshot orientation: 26% of the screen for
            // landscape shots and 67% for portrait ones. Its left margin follows scroll progress
            // over the width left beside it, so a scroll of 300 out of a range of 600 on a 1080 px
            // screen with a 280 px indicator gives 400 px, and the end of the range 800 px.
            LinearLayout.LayoutParams lp = null;
            if (mAppDetail.mScreenshotInfo != null
                && mAppDetail.mScreenshotInfo.mWidth > mAppDetail.mScreenshotInfo.mHeight) {
              lp = new LinearLayout.LayoutParams(
                  (int) (mScreenWidth * 0.26),
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
              // 截图是竖排放的
              lp = new LinearLayout.LayoutParams(
                  (int) (mScreenWidth * (1 - 0.33)),
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.leftMargin = (int) ((float) currentScrollX / availableScrollRange
                * (mScreenWidth - lp.width));
            mScreenshotIndicator.setLayoutParams(lp);
          }
        });
    mScreenshotGallery
        .setOnItemClickListener(new FlatGallery.OnItemClickListener() {

          @Override
          public void onItemClick(FlatGallery parent, View view, int position) {
            String urlStr = (String) parent.getAdapter().getItem(position);
            boolean showImage = getSettings().isShowImage();
            // With images off, the first tap on a screenshot only adds its URL to the set and
            // refreshes the gallery. A second tap on the same URL falls through and opens the
            // viewer.
            if (!showImage) {
              if (!mScreenshotClickToShowUrlSet.contains(urlStr)) {
                mScreenshotClickToShowUrlSet.add(urlStr);
                mScreenshotAdapter.notifyDataSetChanged();
                return;
              }
            }
            // The set is published to application data under extra_screenshot_click_to_show_urls
            // before either viewer is launched.
            MarketApplication.getInstance().putData(
                "extra_screenshot_click_to_show_urls",
                mScreenshotClickToShowUrlSet);

            // Orientation follows the same width-over-height rule as the indicator: landscape only
            // when screenshot info exists and its width exceeds its height.
            boolean isHorizontal = mAppDetail.mScreenshotInfo != null
                && mAppDetail.mScreenshotInfo.mWidth > mAppDetail.mScreenshotInfo.mHeight;

            // With images on, the viewer is started for a result under SCREEN_ACTIVITY with the
            // list, the tapped position and the orientation; otherwise the helper starts it.
            if (showImage) {
              Intent intent = new Intent(view.getContext(),
                  ScreenshotActivity.class);
              intent.putExtra("extra_screenshot_list",
                  (Serializable) mAppDetail.mScreenshotList);
              intent.putExtra("extra_position", position);
              intent.putExtra("extra_is_horizontal", isHorizontal);

              startActivityForResult(intent, SCREEN_ACTIVITY);
            } else {
              Helper.startScreenshotActivity(view.getContext(),
                  mAppDetail.mScreenshotList, position, isHorizontal);
            }
          }
        });
    // 延迟后强制重新布局截图画廊
    mScreenshotGallery.postDelayed(new Runnable() {

      @Override
      public void run() {
        FlatGallery.performLayout(mScreenshotGallery);
      }
    }, 100);
  }

  @Override
  protected int setContentView() {
    return R.layout.fragment_app_detail;
  }

  @Override
  protected void lazyLoad() {
  }

  @Override
  public void setupData() {
    // Registers the related-app request under id 256, at most one at a time; calls made while it
    // is loading, or when no detail was given, are ignored.
    if (!mReachEnd && !mIsLoading) {
      mIsLoading = true;
      RequestInfo requestInfo = ApiRequest.getRelateApps(mAppDetail.mId);
      getCacheManager().register(256, requestInfo, this);
    }
  }

  @Override
  public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
    if (requestId == 256) {
      RelateAppWrapper wrapper = ApiResponse
          .getRelateAppList((String) result);
      // An unparseable response only clears the loading flag, leaving the guess grid empty and its
      // header as it was.
      if (wrapper == null) {
        mIsLoading = false;
        return;
      }

      if (wrapper.mRelateAppList == null || wrapper.mRelateAppList.size() <= 0) {
        guess_like.setVisibility(View.GONE);
      } else {
        mGuessList.clear();
        // At most eight related apps are kept, two rows in the four-column sizing; the height is
        // recalculated after the adapter is told of the new data.
        mGuessList.addAll(wrapper.mRelateAppList.size() > 8 ? wrapper.mRelateAppList
                .subList(0, 8) : wrapper.mRelateAppList);
        mGuessAdapter.notifyDataSetChanged();
        setGridViewHeight(mGuessAdapter, guess_list);
        guess_like.setVisibility(View.VISIBLE);
      }

      mIsLoading = false;

    } else {
      super.onCacheSuccess(requestId, info, result);
    }
  }

  @Override
  public void onCacheFailed(int requestId, RequestInfo info,
      CacheException exception) {
    // Failure only clears the loading flag, so a later setupData call can retry.
    if (requestId == 256) {
      mIsLoading = false;
    } else {
      super.onCacheFailed(requestId, info, exception);
    }
  }

  /**
   * Results from the screenshot viewer started with SCREEN_ACTIVITY arrive here and are passed to
   * the superclass only.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
