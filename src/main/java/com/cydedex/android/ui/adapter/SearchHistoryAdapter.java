/*
 * Shows each search history entry as a single text row. Rows are inflated with the adapter's
 * context, and recycled rows are reused.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.SearchHistory;
import android.liqucn.adapter.BaseAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.android.R;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter<SearchHistory> {

    public SearchHistoryAdapter(Context context, List<SearchHistory> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 行视图用 Activity 的 inflater, SearchHotFragment 点击时把 view.getContext() 转成 SearchActivity
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.search_history_item, parent, false);
        }
        // The text view is looked up on every bind, since no holder is kept.
        TextView textView = view.findViewById(R.id.search_history_text);
        textView.setText(getItem(position).mText);
        return view;
    }
}
