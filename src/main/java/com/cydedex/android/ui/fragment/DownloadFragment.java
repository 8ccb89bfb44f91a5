/*
 * Lists the downloads that the download manager marks as visible and rebuilds the list from a
 * fresh query whenever the download table changes while the fragment is resumed. onResume
 * registers a content observer on the download URI and loads once. onPause unregisters it, so
 * changes made while paused are picked up by the load in the next onResume. Each load reads every
 * row into a DownloadItem, sorts unfinished items first, swaps the result into the list the
 * adapter shares, and toggles the empty view.
 */
package com.cydedex.android.ui.fragment;

import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.IItem;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.ui.adapter.DownloadAdapter;
import com.cydedex.android.ui.base.DownloadItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 下载管理：DownloadManager 中可见的下载，下载表变化时重新查询
 */
public class DownloadFragment extends BaseDownloadFragment {

    private final List<IItem> mItems = new ArrayList<IItem>();

    /**
     * Callbacks arrive on the main looper, so setupData touches the list and adapter on the UI
     * thread; the isResumed check skips reloads when the fragment is not resumed.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (isResumed()) {
                setupData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter keeps this same list instance, so setupData changes mItems in place instead
        // of replacing it.
        mAdapter = new DownloadAdapter(getActivity(), mItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        setupViews(inflater, view);
        return view;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        super.setupViews(inflater, view);
        getListView().setAdapter(mAdapter);
        getListView().performLoadFinish(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(DownloadManager.CONTENT_URI, true, mObserver);
        // Loading right after registering shows any changes made while the fragment was paused.
        setupData();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void setupData() {
        List<IItem> items = new ArrayList<IItem>();
        Cursor c = DownloadManager.getInstance(getActivity()).query(
                new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true), null);
        try {
            while (c.moveToNext()) {
                items.add(DownloadItem.fromCursor(c));
            }
        } finally {
            // Closed in finally so an exception from fromCursor does not leak the cursor.
            c.close();
        }
        // 按段排序 (下载中在前)，段内保持查询的顺序 (新的在前)
        Collections.sort(items, new Comparator<IItem>() {
            @Override
            public int compare(IItem lhs, IItem rhs) {
                boolean l = ((DownloadItem) lhs).isFinished();
                boolean r = ((DownloadItem) rhs).isFinished();
                // Collections.sort is stable, so equal keys keep the query order; for example,
                // [done A, running B, done C] becomes [B, A, C].
                return l == r ? 0 : (l ? 1 : -1);
            }
        });
        // The list is built locally first and then swapped in, so the adapter never sees a
        // half-filled list.
        mItems.clear();
        mItems.addAll(items);
        mAdapter.notifyDataSetChanged();

        // When there are no rows, the empty view shows the no-downloads text; getEmptyView may
        // return null, hence the check.
        if (mItems.isEmpty()) {
            changeEmptyViewState(false);
            TextView empty = (TextView) getEmptyView();
            if (empty != null) {
                empty.setText(R.string.manage_download_empty);
            }
        } else {
            changeEmptyViewState(true, true);
        }
    }
}
