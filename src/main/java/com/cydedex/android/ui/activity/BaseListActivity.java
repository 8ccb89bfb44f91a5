/*
 * Runs a screen whose content is a list and which can show one of four full-screen panels instead:
 * loading, network error, data error and empty. setupViews finds each panel by id and wires the
 * retry buttons and the list's load-more callback to the subclass's setupData. Each
 * change…ViewState method then shows one panel or the content and hides the others. The empty
 * panel comes from a ViewStub and exists only after getEmptyView() inflates it, so until then the
 * state methods skip it. Subclasses choose what counts as content by overriding getContentViews().
 */
package com.cydedex.android.ui.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.ui.view.EnhanceListView;
import com.cydedex.android.ui.view.LoadingMoreView;
import com.cydedex.android.util.GlobalUtil;

public abstract class BaseListActivity extends BaseActivity {
    /**
     * Public, so subclasses and other code can reach the loading panel directly; null when the
     * layout has no view with that id.
     */
    public View mLoadingView;
    private ViewStub mEmptyViewStub;
    /**
     * Stays null until getEmptyView() inflates the stub, and the state methods treat null as
     * nothing to change.
     */
    private View mEmptyView;
    private View mErrorView;
    private View mDataErrorView;
    private EnhanceListView mListView;
    private CacheManager mCacheManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, so getCacheManager() returns null if it is called before onCreate has run.
        mCacheManager = CacheManager.getInstance(this);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mLoadingView = findViewById(R.id.fullscreen_loading_root);
        mEmptyViewStub = findViewById(R.id.fullscreen_empty_viewstub);
        mErrorView = findViewById(R.id.fullscreen_error_root);
        // Each panel is optional: findViewById gives null for a missing id, and then that panel's
        // buttons are simply not wired.
        if (mErrorView != null) {
            mErrorView.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry shows the loading panel before setupData runs again, so the user sees
                    // progress while the subclass reloads.
                    changeLoadingViewState(false);
                    setupData();
                }
            });
            TextView view = mErrorView.findViewById(R.id.btn_set_network);
            // setFlags replaces every paint flag at once, so ANTI_ALIAS_FLAG is passed with
            // UNDERLINE_TEXT_FLAG to keep smoothing while drawing the text underlined like a link.
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtil.startSetNetwork(v.getContext());
                }
            });
        }
        mDataErrorView = findViewById(R.id.fullscreen_data_error_root);
        if (mDataErrorView != null) {
            mDataErrorView.findViewById(R.id.btn_load_data_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLoadingViewState(false);
                    setupData();
                }
            });
        }

        mListView = findViewById(R.id.list);
        if (mListView != null) {
            // Load-more calls the same setupData as the first load and the retries, so a
            // subclass's setupData has to handle paging as well; nothing here switches to the
            // full-screen loading panel.
            mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    setupData();
                }
            });
        }
    }

    public View getEmptyView() {
        // A ViewStub can be inflated only once, so the result is cached in mEmptyView and later
        // calls return it without touching the stub. Returns null when the layout has no stub.
        if (mEmptyView == null && mEmptyViewStub != null) {
            mEmptyView = mEmptyViewStub.inflate();
        }
        return mEmptyView;
    }

    public void changeViewState(final int state, final View... views) {
        // A null array returns at once and null elements are skipped, so callers can pass panels
        // the layout lacks; e.g. changeViewState(View.GONE, null, list) hides only list.
        if (views == null)
            return;

        for (View view : views) {
            if (view != null) {
                view.setVisibility(state);
            }
        }
    }

    /**
     * True means loading has finished, so the loading view hides and the content shows; false
     * shows the loading view and hides everything else.
     */
    public void changeLoadingViewState(boolean isShowContainer) {
        if (isShowContainer) {
            // mEmptyView is passed as it stands rather than through getEmptyView(), so the stub is
            // never inflated just to be hidden.
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mLoadingView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public void changeErrorViewState(boolean isShowContainer) {
        // The true branch does the same as in changeLoadingViewState: every panel hidden and the
        // content shown. False shows only the network error panel.
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public void changeDataErrorViewState(boolean isShowContainer) {
        // True again hides every panel and shows the content; false shows only the data error
        // panel.
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.VISIBLE, getContentViews());
        } else {
            changeViewState(View.VISIBLE, mDataErrorView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public void changeEmptyViewState(boolean isShowContainer) {
        // Passes false for isContentViewVisible, so true here leads to the loading panel, not the
        // content.
        changeEmptyViewState(isShowContainer, false);
    }

    /**
     * When isShowContainer is true the empty view is hidden, and the loading view shows unless
     * isContentViewVisible asks for the content instead. When false, the empty view shows. The
     * empty view is only touched if getEmptyView() has already inflated it.
     */
    public void changeEmptyViewState(boolean isShowContainer, boolean isContentViewVisible) {
        if (isShowContainer) {
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.GONE, mEmptyView);
            changeViewState(View.GONE, mDataErrorView);

            if (isContentViewVisible) {
                changeViewState(View.GONE, mLoadingView);
                changeViewState(View.VISIBLE, getContentViews());
            } else {
                changeViewState(View.VISIBLE, mLoadingView);
                changeViewState(View.GONE, getContentViews());
            }
        } else {
            changeViewState(View.GONE, mDataErrorView);
            changeViewState(View.GONE, mErrorView);
            changeViewState(View.VISIBLE, mEmptyView);
            changeViewState(View.GONE, mLoadingView);
            changeViewState(View.GONE, getContentViews());
        }
    }

    public EnhanceListView getListView() {
        return mListView;
    }

    /**
     * By default the content is just the list, which may be null. Every state method toggles
     * whatever this returns, so an override widens the set of views switched together.
     */
    public View[] getContentViews() {
        return new View[] {
            mListView
        };
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }
}
