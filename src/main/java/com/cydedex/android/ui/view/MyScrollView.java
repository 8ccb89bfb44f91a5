/*
 * A ScrollView that passes its vertical scroll position to one listener on every scroll change.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的 ScrollView
 */
public class MyScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * @param y 当前的纵向滚动距离
         */
        void onScroll(int y);
    }

    private OnScrollListener mOnScrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called after super for every change, including a programmatic scrollTo, with the new top
        // t in pixels; only t is passed on.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(t);
        }
    }
}
