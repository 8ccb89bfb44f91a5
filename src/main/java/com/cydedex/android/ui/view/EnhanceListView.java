/*
 * A ListView that owns a LoadingMoreView footer and asks for the next page when the footer comes
 * into view. It installs itself as its own scroll listener in init. It keeps any listener set from
 * outside in a field and forwards both scroll callbacks to that listener first. When a scroll
 * event shows the last row while the footer is in STATE_LOADING, it posts mLoadMoreRunnable. The
 * footer state changes only through the perform methods here or the footer's own retry tap.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 自带 LoadingMoreView 底部的 ListView：底部处于“加载中”且滑到最后一行时回调 onLoadMore；
 * 失败时点击底部重试。外部设置的 OnScrollListener 会被串联调用。
 */
public class EnhanceListView extends ListView implements AbsListView.OnScrollListener {

    private LoadingMoreView mLoadingMoreView;
    private LoadingMoreView.OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mOnScrollListener;
    /**
     * Updated in onScrollStateChanged and read by isScroll, which is true while touch scrolling or
     * flinging.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private final Runnable mLoadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecks the state when the post runs, because performLoadError or performLoadFinish
            // may have been called between posting and running.
            if (mOnLoadMoreListener != null && mLoadingMoreView.getState() == LoadingMoreView.STATE_LOADING) {
                mOnLoadMoreListener.onLoadMore();
            }
        }
    };

    public EnhanceListView(Context context) {
        super(context);
        init();
    }

    public EnhanceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnhanceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLoadingMoreView = new LoadingMoreView(getContext());
        // The footer is not selectable (isSelectable false) and is added in the constructor, so it
        // is present before any adapter is set. It is counted by getFooterViewsCount, which
        // onScroll uses.
        addFooterView(mLoadingMoreView, null, false);
        // super is used because this class's setOnScrollListener only stores the outside listener;
        // the view itself must stay the real listener.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(LoadingMoreView.OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        // The same listener also serves the footer's tap-to-retry in STATE_ERROR.
        mLoadingMoreView.setOnLoadMoreListener(listener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Does not replace the internal listener; the given one is called from
        // onScrollStateChanged and onScroll.
        mOnScrollListener = l;
    }

    public boolean isScroll() {
        return mScrollState != OnScrollListener.SCROLL_STATE_IDLE;
    }

    public void performLoading() {
        mLoadingMoreView.performLoading();
    }

    public void performLoadError() {
        mLoadingMoreView.performLoadError();
    }

    /** 没有更多数据 */
    public void performLoadFinish() {
        mLoadingMoreView.performLoadFinish();
    }

    /** 没有更多数据；hideFooter 为 true 时底部不显示任何内容 */
    public void performLoadFinish(boolean hideFooter) {
        if (hideFooter) {
            mLoadingMoreView.hide();
        } else {
            mLoadingMoreView.performLoadFinish();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // 有数据行且最后一行（底部）可见时加载下一页；放到下一轮消息里，避免在布局过程中发请求
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // Example: with one header, ten rows and the footer, totalItemCount is 12 and dataCount is
        // 10. With firstVisibleItem 5 and visibleItemCount 7, 5 + 7 reaches 12 and a load is
        // posted. An empty list (dataCount 0) never triggers.
        if (dataCount > 0 && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && mLoadingMoreView.getState() == LoadingMoreView.STATE_LOADING) {
            // Removing first keeps at most one pending request, since onScroll fires many times
            // while the footer stays in view.
            removeCallbacks(mLoadMoreRunnable);
            post(mLoadMoreRunnable);
        }
    }
}
