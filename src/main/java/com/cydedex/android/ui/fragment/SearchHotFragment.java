/*
 * Shows recent search history with a clear-all footer, and can fill a flow layout with hot keyword
 * views. Tapping a history row or a keyword passes its text to the host SearchActivity's
 * performSearch. History is read from DatabaseHelper on an AsyncTask, at most 10 entries, and
 * copied into the list the adapter shows. The loading view is ended by whichever of history or hot
 * keywords finishes second, tracked by the two flags. insertHistory only writes to the database.
 * onResume and onPause report page start and end to analytics.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.liqu.market.model.SearchHistory;
import android.liqu.market.model.SearchKeyword;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.market.view.FlowLayout;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.ui.activity.SearchActivity;
import com.cydedex.android.ui.adapter.SearchHistoryAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class SearchHotFragment extends BaseListFragment {

    private View mRootView;
    private View mClearAllHistoryButton;
    /**
     * Created in onCreate over mHistoryList; loadHistoryData refills that same list in place and
     * notifies this adapter, so the two must stay paired.
     */
    private BaseAdapter<SearchHistory> mAdapter;
    private List<SearchHistory> mHistoryList;
    /**
     * Paired with hotLoaded: each loader sets its own flag, then checks the other, so the loading
     * view ends only when both have finished.
     */
    private AtomicBoolean historyLoaded = new AtomicBoolean(false);
    private DatabaseHelper mDatabaseHelper;
    private AtomicBoolean hotLoaded = new AtomicBoolean(false);
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseHelper = new DatabaseHelper(getActivity());
        mHistoryList = new ArrayList<SearchHistory>();
        mAdapter = new SearchHistoryAdapter(getActivity(), mHistoryList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, mRootView);
        return mRootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        View footerView = inflater.inflate(R.layout.search_history_clear_item, null);
        mClearAllHistoryButton = footerView.findViewById(R.id.clear_hack);
        mClearAllHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads after deleting, so the list empties and the footer hides.
                mDatabaseHelper.removeAllFromSearchHistory();
                loadHistoryData();
            }
        });
        // Added as non-selectable, so taps on the footer reach only its button and never the item
        // click listener.
        getListView().addFooterView(footerView, null, false);
        getListView().setAdapter(mAdapter);
        getListView().performLoadFinish(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // parent.getAdapter() is the list's own adapter, which also counts the footer, so
                // the position lines up with it; the cast requires the host to be a
                // SearchActivity.
                SearchHistory history = (SearchHistory) parent.getAdapter().getItem(position);
                ((SearchActivity) view.getContext()).performSearch(history.mText);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // History is reloaded each time the activity is created, so rows written by insertHistory
        // show up then.
        loadHistoryData();
    }

    public void loadHistoryData() {

        new AsyncTask<Void, Void, ArrayList<SearchHistory>>() {
            protected ArrayList<SearchHistory> doInBackground(Void... params) {
                return mDatabaseHelper.getSearchHistoryList(10);
            }

            // Runs on the UI thread; a null result leaves the list empty rather than keeping old
            // rows.
            protected void onPostExecute(ArrayList<SearchHistory> result) {
                synchronized (mHistoryList) {
                    mHistoryList.clear();
                    if (result != null) {
                        mHistoryList.addAll(result);
                    }
                }
                // The clear-all button is hidden when there is nothing to clear.
                if (mHistoryList.isEmpty()) {
                    mClearAllHistoryButton.setVisibility(View.GONE);
                } else {
                    mClearAllHistoryButton.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
                historyLoaded.set(true);
                if (hotLoaded.get())
                    changeLoadingViewState(true);
            };
        }.execute();
    }

    /**
     * Replaces every keyword view; each view is tagged with its keyword so the one shared listener
     * can read it back. An empty list still marks hot keywords as loaded.
     */
    private void setSearchHotItem(FlowLayout flowLayout,
            List<SearchKeyword> keywordList) {
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchKeyword keyword = (SearchKeyword) v.getTag();
                ((SearchActivity) v.getContext()).performSearch(keyword.mText);
            }
        };
        flowLayout.removeAllViews();
        for (int i = 0; i < keywordList.size(); i++) {
            SearchKeyword keyword = keywordList.get(i);
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.search_hot_keyword, null);
            view.setOnClickListener(clickListener);
            view.setTag(keyword);
            TextView keywordTextView = view.findViewById(R.id.text);
            keywordTextView.setText(keyword.mText);
            flowLayout.addView(view);
        }
        hotLoaded.set(true);
        if (historyLoaded.get())
            changeLoadingViewState(true);
    }

    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The visible list is not refreshed here; the new entry appears on the next loadHistoryData.
     */
    public void insertHistory(String searchString) {
        SearchHistory history = new SearchHistory();
        history.mText = searchString;
        mDatabaseHelper.addToSearchHistory(history);
    }

    public void show() {
        changeViewState(View.VISIBLE, mRootView);
    }

    public void hide() {
        changeViewState(View.GONE, mRootView);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
}
