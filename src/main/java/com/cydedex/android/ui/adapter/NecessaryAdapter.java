/*
 * Binds each app in a grid to a cell showing its icon and, when the constructor flag asks for it,
 * its name. Cells are inflated once and reuse a holder kept in the view tag, and icons load
 * through the shared image loader helper.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.util.ImageLoaderHelper;

import java.util.List;

/**
 * 详情页的应用格子：图标 + 名称
 */
public class NecessaryAdapter extends BaseAdapter<IItem> {

    /**
     * Fixed at construction and applied to every cell.
     */
    private boolean mShowName;

    /**
     * @param showName 是否在图标下显示应用名
     */
    public NecessaryAdapter(Context context, List<IItem> items, boolean showName) {
        super(context, items);
        mShowName = showName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new cell, whose child views are looked up once and stored in
        // the tag for later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.necessary_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = convertView.findViewById(R.id.necessary_icon);
            holder.mName = convertView.findViewById(R.id.necessary_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items are cast to App, so the list must hold App instances.
        App app = (App) getItem(position);
        holder.mName.setText(app.mName);
        // Visibility is set on every bind, not just at inflation, so recycled cells follow the
        // flag too.
        holder.mName.setVisibility(mShowName ? View.VISIBLE : View.GONE);
        ImageLoaderHelper.displayListImage(app.mIconUrl, holder.mIcon, null);
        return convertView;
    }

    private static class ViewHolder {
        ImageView mIcon;
        TextView mName;
    }
}
