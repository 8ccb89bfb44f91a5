/*
 * Shows the detail screen of one market app, taking an app id or package name plus optional
 * override values from the fragment arguments. If a list item is passed, setupViews fills the
 * header from it at once. setupData then asks the cache manager for the full detail, and
 * onCacheSuccess applies the overrides and calls setupAppDetail to build the tab pager, the
 * header, the tags and a ProgressTextDownloadHelper. Resume, local broadcasts and the
 * application's downloading-count callback keep that download button and a title-bar progress bar
 * current. Scrolling the sticky layout fades in the title bar.
 */
package com.cydedex.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.IItem;
import android.liqucn.market.view.DetailPagerTitleStrip;
import android.liqucn.util.ViewUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.business.DownloadCountBusiness;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.activity.BaseActivity;
import com.cydedex.android.ui.activity.DownloadActivity;
import com.cydedex.android.ui.activity.SearchActivity;
import com.cydedex.android.ui.adapter.BasePagerAdapter;
import com.cydedex.android.ui.util.AnalysisUtil;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.util.ProgressTextDownloadHelper;
import com.cydedex.android.ui.view.FlikerProgressBar;
import com.cydedex.android.ui.view.MyRatingBar;
import com.cydedex.android.ui.view.MyScrollView;
import com.cydedex.android.ui.view.StickyNavLayout;
import com.cydedex.android.ui.view.TextProgressBar;
import com.cydedex.android.util.GlobalUtil;
import com.cydedex.android.util.ImageLoaderHelper;
import com.cydedex.android.util.ImageUtil;
import com.cydedex.android.util.MyConvert;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用详情主页面
 */
public class AppDetailMainFragment extends BaseFragment
        implements MyScrollView.OnScrollListener, View.OnClickListener,
        DownloadCountBusiness.OnDownloadCountChangeListener {

    /**
     * Passed to the cache manager and matched in onCacheSuccess and onCacheFailed, so the detail
     * request is handled here and any other request id goes to the base class.
     */
    private static final int REQUEST_ID_APP_DETAIL = 1;
    BasePagerAdapter adapter;
    private long mAppId;
    private View mRootView;
    private StickyNavLayout mContentRootView;
    /**
     * Read from the arguments with default 1 and passed unchanged to AppDetailFragment.
     */
    private int mViewType;
    private View mButtonRootView;
    private View mButtonComment;
    private Button mAddComment;
    private TextView mTitle;
    private ImageView mBackLeft;
    private ImageView mShareBtn;
    private ImageView mSearchBtn;
    private ImageView title_down_button;
    /**
     * 0 until the header icon and blurred background have been drawn, then 1. setupViews sets it
     * when an item was passed, so setupAppDetailBasic does not load the same images a second time.
     */
    private int mTag = 0;
    private ImageView mImgView;
    private MyRatingBar mRatingBar;
    private FlikerProgressBar progress_bar;

    // for download
    private Button mDownloadButton;
    /**
     * Null until a detail result has been parsed and replaced on each later result, so every use
     * checks for null first.
     */
    private ProgressTextDownloadHelper mDownloadHelper;
    private TextProgressBar mDownloadProgressBar;

    // 头部信息
    private View mViewStub;
    /**
     * Optional argument strings; each non-null one overrides the matching field of the parsed
     * AppDetail. mVersionCode must parse as an int and mPublish_date as a long, or onCacheSuccess
     * throws.
     */
    private String mPackageName, mVersionCode, mVersionName, mDownloadUrl, mPublish_date, mSize;
    private RelativeLayout tag_layout;

    /**
     * When true, the download button is clicked in code as soon as the detail has been shown.
     */
    private boolean isHighDown = false;

    // 详情
    private AppDetailFragment mDetailFragment;

    protected List<IItem> mAppList;
    protected String mMoreUrl;

    // 应用详情对象
    private AppDetail mAppDetail;
    private App mItem;
    private ViewPager mViewPager;
    private DetailPagerTitleStrip pagerTitle;
    // fragment集合
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the check below, which depends on mAppId and mPackageName.
        loadFromArguments();
        // setupData needs either a positive id or a package name to build its request; with id -1
        // and no package name there is nothing to ask for.
        if (mAppId == -1 && TextUtils.isEmpty(mPackageName)) {
            // 应用id和包名都无效，结束
            getActivity().finish();
        }
    }

    private void loadFromArguments() {
        if (getArguments() == null) {
            return;
        }

        // Optional; when present it lets setupViews show name, rating and icon before the network
        // result arrives.
        mItem = (App) getArguments().getSerializable("extra_item");
        
        // -1 marks a missing id. setupData uses the id only when it is positive and otherwise uses
        // the package name.
        mAppId = getArguments().getLong("extra_id", -1);
        mPackageName = getArguments().getString("extra_package_name");
        mVersionCode = getArguments().getString("extra_version_code");
        mVersionName = getArguments().getString("versionname");
        mPublish_date = getArguments().getString("extra_data");
        mSize = getArguments().getString("extra_file");
        mDownloadUrl = getArguments().getString("extra_url");
        mViewType = getArguments().getInt("extra_view_type", 1);
        isHighDown = getArguments().getBoolean("extra_is_highdown", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the detail request; the result comes back asynchronously through
        // onCacheSuccess or onCacheFailed.
        setupData();

        // The helper only exists once the detail request has succeeded, and it registers its own
        // download observer when created; this covers a helper that already exists. onDestroy
        // unregisters it, so it lives for as long as the fragment exists.
        if (mDownloadHelper != null) {
            mDownloadHelper.registerDownloadObserver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadHelper != null) {
            mDownloadHelper.unregisterDownloadObserver();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration at the end of setupViews, which runs each time the view is
        // created.
        super.onDestroyView();
        ((MarketApplication) getActivity().getApplication())
                .unregisterDownloadingCountChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_app_detail_main, container, false);
        mRootView.findViewById(R.id.basic_bg).setBackgroundColor(getResources().getColor(R.color.basic_bg));    

        setupViews(inflater, mRootView);

        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        // Reset because the view can be created again for the same fragment instance; the header
        // images must then be drawn again.
        mTag = 0;
        mBackLeft = rootView.findViewById(R.id.back_left);
        mTitle = rootView.findViewById(R.id.title_txt);
        mTitle.setVisibility(View.INVISIBLE);
        mShareBtn = rootView.findViewById(R.id.title_share_button);
        mSearchBtn = rootView.findViewById(R.id.set_confirm);
        title_down_button = rootView.findViewById(R.id.title_down_button);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        mImgView = rootView.findViewById(R.id.imgView);
        tag_layout = rootView.findViewById(R.id.tag_layout);

        mViewStub = mRootView.findViewById(R.id.titlebar_viewstub);
        // mutate() gives this view its own drawable state so the alpha change does not touch other
        // users of the same background. It starts fully transparent and onScroll raises it.
        mViewStub.getBackground().mutate().setAlpha(0);

        mBackLeft.setOnClickListener(this);
        mTitle.setOnClickListener(this);
        // Sharing is handled by the hosting activity, so the fragment must live in
        // AppDetailActivity or this cast throws.
        mShareBtn.setOnClickListener(((AppDetailActivity)getActivity()).mShareClickListener);
        mSearchBtn.setOnClickListener(this);
        title_down_button.setOnClickListener(this);

        // 设置应用名
        mTitle.setText(getActivity().getIntent().getStringExtra("extra_title"));
        
        mRatingBar = mRootView.findViewById(R.id.ratingBar);
        if(mItem != null) {
        	// mHot must contain a "%"; the number before it is scaled by 0.05, so "80%" gives 80 *
        	// 0.05 = 4.0 stars and "100%" gives 5.0.
        	mRatingBar.setRating(Float.parseFloat(mItem.mHot.substring(0, mItem.mHot.indexOf("%"))) * 0.05F);
        	((TextView)mRootView.findViewById(R.id.name_text)).setText(mItem.mName);
        	((TextView)mRootView.findViewById(R.id.version_text)).setText(mItem.mVersionName != null ? mItem.mVersionName : "");
        	((TextView)mRootView.findViewById(R.id.size_text)).setText(mItem.mAppSizeText != null ? mItem.mAppSizeText : "");
        	((TextView)mRootView.findViewById(R.id.date_text)).setText(mItem.mDate > 0 ? Helper.formatDate(mItem.mDate) : "");
        	((TextView)mRootView.findViewById(R.id.download_text)).setText(mItem.mDownloadNumLabel != null ? mItem.mDownloadNumLabel : "");
        	mRootView.findViewById(R.id.official).setVisibility(mItem.mIsGuanfang ? View.VISIBLE : View.GONE);
        	ImageUtil.getBitmapBg(getActivity(), mItem.mIconUrl, mImgView);
        	// Dims the blurred icon background so the header text stays readable over it.
        	mImgView.setAlpha(0.4F);

        	ImageView iconImage = mRootView.findViewById(R.id.icon_image);
        	ImageLoaderHelper.displayListImage(mItem.mIconUrl, iconImage, null);
        	// Marks the header images as drawn from the item.
        	mTag = 1;
        }
        
        mContentRootView = rootView.findViewById(R.id.content_root_appdetail);
        mContentRootView.setScrollListener(this);

        mButtonRootView = rootView.findViewById(R.id.button_root);
        mButtonComment = rootView.findViewById(R.id.button_comment);
        mAddComment = rootView.findViewById(R.id.button_add_comment);
        mAddComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mDownloadButton = rootView.findViewById(R.id.app_download_button);
        mDownloadProgressBar = rootView
                .findViewById(R.id.app_download_progressbar);

        pagerTitle = mRootView.findViewById(R.id.pager_title);
        mViewPager = rootView.findViewById(R.id.app_detail_view_pager);
        // 设置viewpager缓存数量
        mViewPager.setOffscreenPageLimit(3);

        // Puts the screen into its loading state; onCacheSuccess calls it again with true once the
        // detail arrives.
        changeLoadViewState(false);

        ((MarketApplication) getActivity().getApplication())
                .registerDownloadingCountChangeListener(this);
    }

    @Override
    protected void setupData() {
    	
    	// A positive id takes priority; an id of 0 or -1 falls back to the package name.
    	if(mAppId > 0) {
        getCacheManager().register(REQUEST_ID_APP_DETAIL,
                    ApiRequest.getAppDetailRequest(MarketApplication.getInstance(), mAppId), this);
    	} else {
    		getCacheManager().register(REQUEST_ID_APP_DETAIL,
                    ApiRequest.getAppDetailRequest(MarketApplication.getInstance(), mPackageName), this);
		}
    }

    @Override
    public void onResume() {
        super.onResume();

        // A download may have progressed or finished while the screen was paused, so the button is
        // refreshed once a detail and helper exist.
        if (mAppDetail != null && mDownloadHelper != null) {
            mDownloadHelper.setupButtonStatus();
        }

        // The receivers are active only between onResume and onPause, so broadcasts sent while
        // paused are missed; the button refresh above covers that gap.
        registerIntentReceivers();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterIntentReceivers();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    private void registerIntentReceivers() {
        IntentFilter f = new IntentFilter();
        f.addAction("liqu.intent.action.DOWNLOAD_FINISH");
        f.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, f);
    }

    private void unregisterIntentReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Refreshes the download button when a download finishes or a package is installed, so its
     * state follows changes made outside this screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, "liqu.intent.action.DOWNLOAD_FINISH")) {
                if (mAppDetail != null && mDownloadHelper != null) {
                    mDownloadHelper.setupButtonStatus();
                }
            }
            if (TextUtils.equals(action, "liqu.intent.action.APK_PACKAGE_INSTALLED")) {
                if (mDownloadHelper != null)
                    mDownloadHelper.setupButtonStatus();
            }
        }
    };

    @Override
    public void onCacheSuccess(int requestId, RequestInfo request, Object data) {
        if (requestId == REQUEST_ID_APP_DETAIL) {
            // Ends the loading state whether or not the response parses.
            changeLoadViewState(true);

            // The cached data is the response text; a null result means it could not be turned
            // into an AppDetail and the data-error view is shown.
            mAppDetail = ApiResponse.getAppDetail((String) data);
            if (mAppDetail == null) {
                changeDataErrorViewState(false);
            } else {
                FragmentActivity activity = getActivity();
                // 设置从api以外的地方获取的应用信息
                if (mVersionCode != null) {
                    // The overrides must be applied before setupAppDetail, because the download
                    // helper and the header read these fields from mAppDetail.
                    mAppDetail.mVersionCode = Integer.parseInt(mVersionCode);
                }
                if (mVersionName != null) {
                    mAppDetail.mVersionName = mVersionName;
                }
                if (mDownloadUrl != null) {
                    mAppDetail.mDownloadUrl = mDownloadUrl;
                }
                if (mPublish_date != null) {
                    mAppDetail.mDate = Long.parseLong(mPublish_date);
                }
                if(mSize != null) {
                	mAppDetail.mSizeText = mSize;
                }

                // getActivity() is null when the fragment is detached, so the activity is only
                // told about the detail when it is still attached.
                if (activity != null) {
                    ((AppDetailActivity) activity).setAppDetail(mAppDetail);
                }

                setupAppDetail();

                // Sends the analytics URL carried in the detail through the same cache manager.
                AnalysisUtil.analysis(getCacheManager(), mAppDetail.mAnalyticsRequestUrl);
            }
        } else {
            super.onCacheSuccess(requestId, request, data);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo request, CacheException e) {
        if (requestId == REQUEST_ID_APP_DETAIL) {
            // 应用不存在
            if (e.getErrorCode() == CacheException.ERROR_CODE_APP_NOT_EXISTS) {
                GlobalUtil.shortToast(getActivity(), R.string.toast_app_not_exists);
                getActivity().finish();
            } else {
                changeErrorViewState(false);
            }
        } else {
            super.onCacheFailed(requestId, request, e);
        }
    }

    private void setupAppDetail() {

        // The pager and header are filled before the helper is created, and the button bar is made
        // visible before the helper sets the button state.
        setupViewPager();
        setupAppDetailBasic();

        mButtonRootView.setVisibility(View.VISIBLE);

        // Releases the previous helper before replacing it, so a second successful result does not
        // leave the earlier one attached to the same button.
        if (mDownloadHelper != null) {
            mDownloadHelper.release();
            mDownloadHelper = null;
        }

        mDownloadHelper = new ProgressTextDownloadHelper(getActivity(), mAppDetail,
                mDownloadProgressBar, mDownloadButton, new ProgressTextDownloadHelper.OnDownloadButtonClickListener() {

                    @Override
                    public void onClick(int statusCode) {
                    }
                });

        mDownloadHelper.setupButtonStatus();

        if (getActivity() != null) {
            ((AppDetailActivity) getActivity()).setAppDetail(mAppDetail);
        }

        // runOnUiThread runs the click at once when already on the main thread, taking the same
        // path as a user tap on the download button.
        if (isHighDown) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// 自动触发点击下载
                	mDownloadButton.performClick();
                }
            });
        }
    }

    private void setupViewPager() {
        // Clearing the list and the views first keeps repeated results from stacking duplicate
        // pages and tab titles.
        fragmentList.clear();
        // 清除视图
        pagerTitle.removeAllViews();
        mViewPager.removeAllViewsInLayout();

        // 设置详情
        mDetailFragment = new AppDetailFragment();
        Intent appIntent = new Intent();
        appIntent.putExtra("extra_data", mAppDetail);
        appIntent.putExtra("extra_view_type", mViewType);
        mDetailFragment.setArguments(BaseActivity.intentToFragmentArguments(appIntent));
        fragmentList.add(mDetailFragment);

        // The count is fragmentList.size(), which is 1 here, while four tab views are offered to
        // the title strip.
        pagerTitle.setTitles(fragmentList.size(), mViewPager, new TextView[] {
                mRootView.findViewById(R.id.detail_tab1),
                mRootView.findViewById(R.id.detail_tab2),
                mRootView.findViewById(R.id.detail_tab3),
                mRootView.findViewById(R.id.detail_tab4) });
        // Calls the strip's listener directly so the first tab shows as selected before any page
        // change event arrives.
        pagerTitle.getOnPageChangeListener().onPageSelected(0);
        // A new adapter each time, built on the refilled fragmentList.
        mViewPager.setAdapter(new PagerAdapter(getChildFragmentManager(), fragmentList));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                pagerTitle.getOnPageChangeListener().onPageSelected(index);
                // Page 2 shows the download bar when the button text equals a fixed label and the
                // comment bar otherwise. Page 3 hides both, and every other page shows the
                // download bar.
                if (index == 2) {
                    if ("\u5b89\u88c5".equals(mDownloadButton.getText())) {
                        mButtonComment.setVisibility(View.GONE);
                        mButtonRootView.setVisibility(View.VISIBLE);
                    } else {
                        mButtonComment.setVisibility(View.VISIBLE);
                        mButtonRootView.setVisibility(View.GONE);
                    }
                } else if (index == 3) {
                    mButtonComment.setVisibility(View.GONE);
                    mButtonRootView.setVisibility(View.GONE);
                } else {
                    mButtonComment.setVisibility(View.GONE);
                    mButtonRootView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // Forwards scroll progress so the title strip's indicator follows the finger.
                pagerTitle.getOnPageChangeListener().onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pagerTitle.getOnPageChangeListener().onPageScrollStateChanged(state);
            }
        });

    }

    private void setupAppDetailBasic() {
        // 基本信息
        if (mAppDetail != null && this.getActivity() != null) {
            ((TextView) mRootView.findViewById(R.id.name_text)).setText(mAppDetail.mName);
            ((TextView) mRootView.findViewById(R.id.version_text)).setText(mAppDetail.mVersionName);
            ((TextView) mRootView.findViewById(R.id.category_text)).setText(mAppDetail.mCategory + " ｜ ");
            ((TextView) mRootView.findViewById(R.id.size_text)).setText(mAppDetail.mAppSizeText);
            ((TextView) mRootView.findViewById(R.id.date_text))
            .setText(Helper.formatDate(mAppDetail.mDate));
            ((TextView) mRootView.findViewById(R.id.download_text))
            .setText(mAppDetail.mDownloadNumLabel);
            
            mRootView.findViewById(R.id.official).setVisibility(mAppDetail.mIsGuanfang ? View.VISIBLE : View.GONE);
            ((TextView)mRootView.findViewById(R.id.official_content)).setText(mAppDetail.mDeveloper);
        }
        // Loads the icon and background only if setupViews did not already draw them from the
        // passed item.
        if (mTag == 0) {
            ImageUtil.getBitmapBg(getActivity(), mAppDetail.mIconUrl, mImgView);

            ImageView iconImage = mRootView.findViewById(R.id.icon_image);
            ImageLoaderHelper.displayListImage(mAppDetail.mIconUrl, iconImage, null);
        }
        mImgView.setAlpha(0.4F);
        // Resets the title bar to transparent, since the header has just been redrawn.
        mViewStub.getBackground().mutate().setAlpha(0);
        mTag = 1;
        
        // 设置标签
        if (mAppDetail.mTags != null && mAppDetail.mTags.size() > 0) {
            tag_layout.setVisibility(View.VISIBLE);
            TextView[] tagTexts = { mRootView.findViewById(R.id.cert1_text),
                    mRootView.findViewById(R.id.cert2_text),
                    mRootView.findViewById(R.id.cert3_text),
                    mRootView.findViewById(R.id.cert4_text),
                    mRootView.findViewById(R.id.cert5_text),
                    mRootView.findViewById(R.id.cert6_text) };
            
            for (int index = 0; index < mAppDetail.mTags.size(); index++) {
            	
                // Only six text views exist, so tags at index 6 and above are skipped; slots
                // beyond the tag count keep their layout visibility.
                if (index < 6) {
                	// 大于6个标签，不显示多出的标签
                	final AppTag certTag = mAppDetail.mTags.get(index);
                	TextView textView = tagTexts[index];
                	textView.setText(certTag.mName);
                	textView.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View v) {
                			// 标签点击跳转
                			AppListActivity.launchForTag(getActivity(), certTag);
                		}
					});
                    ViewUtil.setViewVisibility(textView, View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View[] getContentViews() {
        // The sticky layout is the content view that the base class switches against its loading
        // and error views.
        return new View[] { mContentRootView };
    }

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        if (id == R.id.back_left) {
            getActivity().onBackPressed();
        } else if (id == R.id.set_confirm) {
            GlobalUtil.startActivity(getActivity(), SearchActivity.class);
        } else if (id == R.id.title_down_button) {
        	startActivity(new Intent(getActivity(), DownloadActivity.class));
        }
    }

    @Override
    public void onScroll(int y) {
        // Scroll distance as a percentage of 48dp in pixels. On a density-2 screen 48dp is 96px: y
        // = 192 gives 19200 / 96 = 200, and y = 240 gives 250. abs covers negative y.
        int ratio = Math.abs(y * 100 / MyConvert.dp2px(48));
        // Alpha is capped at 250, so the bar never goes fully opaque.
        mViewStub.getBackground().mutate().setAlpha(ratio > 250 ? 250 : ratio);
        // The title appears only past 200, so with 96px, y = 192 keeps it hidden and y = 193
        // (ratio 201) shows it.
        if (ratio > 200)
            mTitle.setVisibility(View.VISIBLE);
        else
            mTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Adapter over the shared fragment list.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = null;
        private Context context;

        public PagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every page as removed when the data changes, so
            // pages are rebuilt from the new list.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 不销毁fragment
        }
    }

    @Override
    public void onChange(int count) {
        // Any positive count shows the title-bar progress bar; 0 hides it with INVISIBLE, which
        // keeps its space in the layout. The null checks cover a call that arrives before
        // setupViews has found the view.
        if(count > 0) {
            if(progress_bar != null){
                progress_bar.setVisibility(View.VISIBLE);
            }
        }else{
            if(progress_bar != null){
                progress_bar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
