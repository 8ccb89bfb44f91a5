/*
 * Base fragment that gives subclasses shared singletons (a local broadcast manager, the cache
 * manager and the settings) and a set of full-screen state views (loading, network error, data
 * error, empty) that it switches against the subclass's own content views. A subclass passes its
 * inflated root to setupViews so the state views are looked up and their retry buttons wired. It
 * overrides setupData to start loading and getContentViews to say which views count as content.
 * Each change*State method shows one fixed combination and hides the rest; changeViewState skips
 * null views and a null array, so a layout lacking any state view still works. The cache callbacks
 * are empty defaults, and onDestroy unregisters this fragment from the cache manager.
 */
package com.cydedex.android.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.util.GlobalUtil;

public abstract class BaseFragment extends Fragment implements OnCacheListener {
    /**
     * These three are fetched in onCreate, so their getters return null if called before it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private CacheManager mCacheManager;
    private Settings mSettings;

    public View mLoadingView;
    /**
     * The empty view lives in a ViewStub; mEmptyView stays null until getEmptyView inflates it, so
     * until then the state methods silently skip the empty view.
     */
    private ViewStub mEmptyViewStub;
    private View mErrorView;
    private View mDataErrorView;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each singleton is taken with the hosting activity as context, which is available by the
        // time onCreate runs.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mCacheManager = CacheManager.getInstance(getActivity());
        mSettings = Settings.getInstance(getActivity());
    }

    /**
     * Any lookup returns null when the layout lacks that id; listeners are attached only to views
     * that were found, and btn_set_network is assumed present whenever the error root is.
     */
    protected void setupViews(LayoutInflater inflater, View rootView) {
        mLoadingView = rootView.findViewById(R.id.fullscreen_loading_root);
        mEmptyViewStub = rootView.findViewById(R.id.fullscreen_empty_viewstub);
        mErrorView = rootView.findViewById(R.id.fullscreen_error_root);
        if (mErrorView != null) {
            mErrorView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry first hides every state view and shows the content, then reruns
                    // setupData, which may switch to loading again (as GamesCategoryFragment's
                    // does).
                    changeEmptyView();
                    setupData();
                }
            });
            TextView btnSetNetwork = mErrorView.findViewById(R.id.btn_set_network);
            // setFlags replaces the whole flag set, so only underline and anti-aliasing remain on
            // this text's paint.
            btnSetNetwork.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //下划线
            btnSetNetwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtil.startSetNetwork(v.getContext());
                }
            });
        }
        mDataErrorView = rootView.findViewById(R.id.fullscreen_data_error_root);
        if (mDataErrorView != null) {
            mDataErrorView.findViewById(R.id.btn_load_data_retry).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeEmptyView();
                            setupData();
                        }
                    });
        }
    }

    protected void setupData() {
    }

    /**
     * A ViewStub can be inflated only once; caching the result in mEmptyView ensures later calls
     * return the same view instead of inflating the stub again.
     */
    public View getEmptyView() {
        if (mEmptyView == null && mEmptyViewStub != null) {
            mEmptyView = mEmptyViewStub.inflate();
        }
        return mEmptyView;
    }

    /**
     * The null checks matter because getContentViews returns null by default and state fields may
     * be null when their ids are missing from the layout.
     */
    public void changeViewState(int visibility, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * 改变加载界面视图状态
     *
     * @param isShowContainer 是否显示容器，true: 显示容器隐藏加载视图，false: 只显示加载视图
     */
    public void changeLoadingViewState(boolean isShowContainer) {
        if (isShowContainer) {
            changeViewState(View.GONE, mLoadingView, mErrorView, mEmptyView, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, mErrorView, mEmptyView, mDataErrorView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * 改变加载界面视图状态
     *
     * @param isShowContainer 是否显示容器，true: 显示容器隐藏加载视图，false: 显示加载视图，容器保持不变
     */
    public void changeLoadViewState(boolean isShowContainer) {
        if (isShowContainer) {
            changeViewState(View.GONE, mLoadingView, mErrorView, mEmptyView, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, mErrorView, mEmptyView, mDataErrorView);
        }
    }

    /**
     * 改变错误界面视图状态
     *
     * @param isShowContainer 是否显示容器，true: 显示容器隐藏错误视图，false: 只显示错误视图
     */
    public void changeErrorViewState(boolean isShowContainer) {
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView, mLoadingView, mEmptyView, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mErrorView);
            changeViewState(View.GONE, mLoadingView, mEmptyView, mDataErrorView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * 改变数据错误界面视图状态
     *
     * @param isShowContainer 是否显示容器，true: 显示容器隐藏数据错误视图，false: 只显示数据错误视图
     */
    public void changeDataErrorViewState(boolean isShowContainer) {
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView, mLoadingView, mEmptyView, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mDataErrorView);
            changeViewState(View.GONE, mErrorView, mLoadingView, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * 改变空界面视图状态
     *
     * @param isShowContainer true: 隐藏空视图并显示加载视图，false: 只显示空视图
     */
    public void changeEmptyViewState(boolean isShowContainer) {
        changeEmptyViewState(isShowContainer, false);
    }

    /**
     * 改变空界面视图状态
     *
     * @param isShowContainer     true: 隐藏空视图，false: 只显示空视图
     * @param keepContentWhileErr 当isShowContainer 为true 时，如果这个值为true将显示容器，否则显示加载视图
     */
    public void changeEmptyViewState(boolean isShowContainer, boolean keepContentWhileErr) {
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView, mEmptyView, mDataErrorView);
            if (keepContentWhileErr) {
                changeViewState(View.GONE, mLoadingView);
                changeViewState(View.VISIBLE, getContentViews());
            } else {
                changeViewState(View.VISIBLE, mLoadingView);
                changeViewState(View.GONE, getContentViews());
            }
        } else {
            changeViewState(View.GONE, mDataErrorView, mErrorView);
            // Shows nothing if getEmptyView has never been called, because mEmptyView is still
            // null then.
            changeViewState(View.VISIBLE, mEmptyView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    /**
     * 只显示内容视图
     */
    public void changeEmptyView() {
        changeViewState(View.GONE, mErrorView, mEmptyView, mDataErrorView, mLoadingView);
        changeViewState(View.VISIBLE, getContentViews());
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    public Settings getSettings() {
        return mSettings;
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object result) {
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException ex) {
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so the cache manager no longer calls back
        // into this fragment once it is destroyed.
        mCacheManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning null means the fragment has no content views, and the state methods then only
     * toggle the state views.
     */
    public View[] getContentViews() {
        return null;
    }
}
