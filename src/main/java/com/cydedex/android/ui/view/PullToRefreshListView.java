/*
 * Supplies a ListView as the refreshable view. Its scroll listener reports whether the last data
 * row is visible, and the list counts as ready to pull when it is empty or scrolled fully to the
 * top. setAdapter and setOnItemClickListener forward to the list.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                ListView listView = (ListView) view;
                // Header and footer views are subtracted, so a list holding only those never
                // reports reaching the end.
                int dataCount = totalItemCount - listView.getHeaderViewsCount()
                        - listView.getFooterViewsCount();
                // With first 10, 5 visible and total 15, 10 + 5 >= 15, so the end counts as
                // reached.
                onLastItemVisible(dataCount > 0 && visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        // An empty or not yet laid out list has no child to measure, so pulling is allowed.
        if (listView.getCount() == 0 || listView.getChildCount() == 0) {
            return true;
        }
        View first = listView.getChildAt(0);
        // A first child top at or below the top padding means no part of row 0 is scrolled off.
        return listView.getFirstVisiblePosition() == 0
                && first.getTop() >= listView.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
