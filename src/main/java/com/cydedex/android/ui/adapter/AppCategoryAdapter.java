/*
 * Binds category entries into list rows through a view holder that caches the icon, name, count
 * and four tag views. Each row shows at most the first four of the entry's tags. Tapping a tag
 * opens that tag's app list through one shared listener that reads the AppTag stored on the view.
 * Tapping the row opens the subcategory list for the entry.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.CategoryEntry;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.activity.SubCategoryActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 分类列表：图标、名称、应用数和前几个标签；点击分类打开子分类，点击标签打开标签列表
 */
public class AppCategoryAdapter extends BaseAdapter<IItem> {

    /**
     * One listener serves all tag views. The tag to open is read from the view tag set in getView,
     * so a view whose tag was cleared does nothing.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppTag tag = (AppTag) v.getTag();
            if (tag != null) {
                AppListActivity.launchForTag(v.getContext(), tag);
            }
        }
    };

    public AppCategoryAdapter(Context context, List<IItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A new row is inflated only when none is passed in; otherwise the
        // cached holder is reused and every field below is rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_category_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every item is cast to CategoryEntry, so the list must hold only those.
        final CategoryEntry entry = (CategoryEntry) getItem(position);
        holder.mName.setText(entry.mName);
        holder.mCount.setText(getContext().getString(R.string.category_app_count, entry.mAppCount));
        // Without an icon URL the default image is set directly, which also replaces any icon left
        // from a recycled row.
        if (!StringUtil.isEmpty(entry.mIconUrl)) {
            Picasso.with(getContext()).load(entry.mIconUrl).placeholder(R.drawable.ic_icon_default).into(holder.mIcon);
        } else {
            holder.mIcon.setImageResource(R.drawable.ic_icon_default);
        }

        // With two tags, for example, tag views 0 and 1 are filled and views 2 and 3 are hidden.
        // Tags past the fourth are not shown, and a null tag list hides all four views.
        for (int i = 0; i < holder.mTags.length; i++) {
            TextView tagView = holder.mTags[i];
            if (entry.mArrTag != null && i < entry.mArrTag.size()) {
                AppTag tag = entry.mArrTag.get(i);
                tagView.setText(tag.mName);
                tagView.setTag(tag);
                tagView.setOnClickListener(mTagClickListener);
                tagView.setVisibility(View.VISIBLE);
            } else {
                // Clearing the tag keeps a hidden, recycled view from holding a tag from an
                // earlier row.
                tagView.setTag(null);
                tagView.setVisibility(View.GONE);
            }
        }

        // A fresh listener on each bind captures this row's entry and replaces the one from the
        // row's previous use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubCategoryActivity.launch(v.getContext(), entry.mName, entry.mId, entry.mArrTag, 0);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageView mIcon;
        TextView mName;
        TextView mCount;
        TextView[] mTags;

        ViewHolder(View root) {
            mIcon = root.findViewById(R.id.category_icon);
            mName = root.findViewById(R.id.category_name);
            mCount = root.findViewById(R.id.category_count);
            mTags = new TextView[] {
                    root.findViewById(R.id.category_tag1),
                    root.findViewById(R.id.category_tag2),
                    root.findViewById(R.id.category_tag3),
                    root.findViewById(R.id.category_tag4) };
        }
    }
}
