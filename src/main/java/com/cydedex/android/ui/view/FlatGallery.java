/*
 * A horizontally scrolling row that creates one child view per adapter item inside a single
 * LinearLayout and keeps all of them, without recycling. setAdapter registers mDataSetObserver,
 * and every data change runs fillChildren, which reuses children by index and trims the rest. Taps
 * are reported with the item position through OnItemClickListener. Every scroll change reports the
 * scroll X and the scrollable range through OnScrollChangeListener, and performLayout reports once
 * more after a layout pass.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 横向排开全部条目的画廊（不回收），条目由 Adapter 提供，数据变化时重建
 */
public class FlatGallery extends HorizontalScrollView {

    public interface OnScrollChangeListener {
        /**
         * @param currentScrollX       当前横向滚动距离
         * @param availableScrollRange 可滚动的最大距离
         */
        void onScrollChanged(int currentScrollX, int availableScrollRange);
    }

    public interface OnItemClickListener {
        void onItemClick(FlatGallery parent, View view, int position);
    }

    private LinearLayout mContainer;
    private Adapter mAdapter;
    private OnScrollChangeListener mOnScrollChangeListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Both callbacks rebuild the same way, so invalidation is treated like a change.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public FlatGallery(Context context) {
        this(context, null);
    }

    public FlatGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The scroll view's only child; all item views live in mContainer, whose width sets the
        // scroll range.
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        // Unregistering keeps a replaced adapter from rebuilding this gallery later.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // A null adapter gives a count of 0, so all children are removed.
        fillChildren();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mOnScrollChangeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 按 Adapter 重建条目，已有的条目作为 convertView 复用
     */
    private void fillChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The child already at index i is offered to the adapter as convertView.
            View old = i < mContainer.getChildCount() ? mContainer.getChildAt(i) : null;
            View view = mAdapter.getView(i, old, mContainer);
            // When the adapter returns a different view, it takes the old child's slot at the same
            // index, so child order follows positions.
            if (view != old) {
                if (old != null) {
                    mContainer.removeViewAt(i);
                }
                mContainer.addView(view, i);
            }
            final int position = i;
            // A new listener is set on every pass so the captured position matches the current
            // index, even for reused views.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(FlatGallery.this, v, position);
                    }
                }
            });
        }
        // Drops children beyond the new count, starting from the end, when the data shrank.
        while (mContainer.getChildCount() > count) {
            mContainer.removeViewAt(mContainer.getChildCount() - 1);
        }
    }

    /** 可滚动的最大距离 */
    private int getAvailableScrollRange() {
        // Content width minus the gallery's inner width. Example: a 900 px container in a 400 px
        // gallery with 20 px padding on each side gives 900 - 360 = 540; content narrower than the
        // gallery gives 0.
        return Math.max(0, mContainer.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollChanged();
    }

    private void notifyScrollChanged() {
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChanged(getScrollX(), getAvailableScrollRange());
        }
    }

    /**
     * 重新布局，布局完成后报告一次滚动位置（让指示条按实际宽度显示）
     */
    public static void performLayout(final FlatGallery gallery) {
        gallery.mContainer.requestLayout();
        gallery.requestLayout();
        // Posted so the report runs after the requested layout, when mContainer.getWidth()
        // reflects the new items.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.notifyScrollChanged();
            }
        });
    }
}
