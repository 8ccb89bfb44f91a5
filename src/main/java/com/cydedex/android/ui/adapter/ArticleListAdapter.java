/*
 * Adapter that renders Article items as ArticleItemView rows and can override the padding of each
 * row's root view. setPadding turns the override on, and a side passed as -1 keeps the view's own
 * padding for that side. Padding is applied only when a row is created, so recycled rows keep what
 * they were built with.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.market.model.Article;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.ui.view.item.ArticleItemView;

import java.util.List;

public class ArticleListAdapter extends BaseAdapter<IItem> {
    private ImageCache.OnIconLoadCompleteListener mIconListener;
    private Drawable mDefaultDrawable;

    /**
     * Stays false until setPadding is called; after that it stays true.
     */
    private boolean mChangePadding = false;

    /**
     * -1 means "keep the view's existing padding" for that side.
     */
    private int mLeftPadding = -1;
    private int mTopPadding = -1;
    private int mRightPadding = -1;
    private int mBottomPadding = -1;

    public ArticleListAdapter(Context context, List<IItem> items,
            ImageCache.OnIconLoadCompleteListener iconListener) {
        super(context, items);
        mIconListener = iconListener;
        mDefaultDrawable = context.getResources().getDrawable(
                R.drawable.ic_icon_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleItemView view = null;
        if (convertView == null) {
            view = new ArticleItemView(getContext());
            if (mChangePadding) {
                int left = mLeftPadding;
                int top = mTopPadding;
                int right = mRightPadding;
                int bottom = mBottomPadding;
                // For example, setPadding(-1, 10, -1, 10) keeps the view's left and right padding
                // and sets top and bottom to 10.
                if (left == -1) {
                    left = view.getRootView().getPaddingLeft();
                }

                if (top == -1) {
                    top = view.getRootView().getPaddingTop();
                }

                if (right == -1) {
                    right = view.getRootView().getPaddingRight();
                }

                if (bottom == -1) {
                    bottom = view.getRootView().getPaddingBottom();
                }

                view.getRootView().setPadding(left, top, right, bottom);
            }
        } else {
            view = (ArticleItemView) convertView;
        }
        // Each item must be an Article, or the cast throws ClassCastException.
        view.setData(position, (Article) getItem(position), mDefaultDrawable,
                mIconListener);
        return view;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mChangePadding = true;
        mLeftPadding = left;
        mTopPadding = top;
        mRightPadding = right;
        mBottomPadding = bottom;
    }

}
