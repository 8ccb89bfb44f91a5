/*
 * Shows each installed app as a self-contained uninstall row view. A recycled row of that type is
 * reused and handed the app for its position.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.android.ui.view.item.ManageUninstallItemView;

import java.util.List;

/**
 * 已安装应用 (可卸载) 列表
 */
public class ManageAppUninstallAdapter extends BaseAdapter<IItem> {

    public ManageAppUninstallAdapter(Context context, List<IItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageUninstallItemView view;
        // Using instanceof rather than a null check also rejects a recycled view of another type,
        // which gets a new row instead.
        if (convertView instanceof ManageUninstallItemView) {
            view = (ManageUninstallItemView) convertView;
        } else {
            view = new ManageUninstallItemView(getContext());
        }
        // Every item is cast to App, so the list must hold App instances.
        view.setData((App) getItem(position));
        return view;
    }
}
