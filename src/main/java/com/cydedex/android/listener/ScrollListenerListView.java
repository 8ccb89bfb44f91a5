/*
 * Scroll listener that tells a CanScroll whether the list sits at its very top, and pauses Picasso
 * requests tagged with the context during a fling, resuming them otherwise.
 */
package com.cydedex.android.listener;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

/**
 * 列表滚动监听：只有列表在顶部时才允许外层下拉刷新，快速滑动时暂停加载图标
 */
public class ScrollListenerListView implements AbsListView.OnScrollListener {

    private Context mContext;
    private CanScroll mListener;
    private ListView mListView;

    public ScrollListenerListView(Context context, CanScroll listener, ListView listView) {
        mContext = context;
        mListener = listener;
        mListView = listView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // AppItemView 以 Activity 为 Picasso 的 tag
        if (scrollState == SCROLL_STATE_FLING) {
            Picasso.with(mContext).pauseTag(mContext);
        } else {
            // Idle and touch scrolling both resume the requests, so icons load again once a fling
            // ends.
            Picasso.with(mContext).resumeTag(mContext);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mListener == null) {
            return;
        }
        // The list counts as at the top when the first item is shown and its top edge is not above
        // the list's top padding; an empty list also counts as at the top.
        boolean atTop = firstVisibleItem == 0
                && (mListView.getChildCount() == 0
                || mListView.getChildAt(0).getTop() >= mListView.getPaddingTop());
        mListener.setScroll(atTop);
    }
}
