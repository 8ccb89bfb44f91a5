/*
 * Adapter for an IItem list in which every item is cast to App. Items with mType 1 render as a
 * title header inflated from home_tagtitle_item, and all others render as AppItemView rows. Two
 * view types keep the list from handing a header view to an app row or the reverse.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.cydedex.android.ui.view.item.AppItemView;

import java.util.List;
import java.util.Map;

/**
 * 应用列表适配器
 * 
 */
public class AppListAdapter extends BaseAdapter<IItem> {
	private Map<String, IItem> mCheckedItem;
	private boolean mShowSummary = false;
	private Drawable mDefaultDrawable;
	private ImageCache.OnIconLoadCompleteListener mIconListener;
	private int mViewType;
	/**
	 * The constructor context, kept for the default icon and passed to each new row through
	 * setImageTag.
	 */
	private Context imageTag;
	public AppListAdapter(Context context, List<IItem> items,
			ImageCache.OnIconLoadCompleteListener iconListener) {
		this(context, items, iconListener, AppListFragment.VIEW_TYPE_NORMAL);
	}

	public AppListAdapter(Context context, List<IItem> items,
			ImageCache.OnIconLoadCompleteListener iconListener, int viewType) {
		super(context, items);
		imageTag = context;
		mViewType = viewType;
		mIconListener = iconListener;
		// Passed to every row as the placeholder image while its icon loads through mIconListener.
		mDefaultDrawable = imageTag.getResources().getDrawable(
				R.drawable.ic_icon_default);

	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns: 0 for app rows, 1 for headers.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every item must be an App, or the cast throws ClassCastException.
		if (((App) mItems.get(position)).mType == 0) {
			return 0;
		}
		if (((App) mItems.get(position)).mType == 1) {
			return 1;
		}
		// Any other mType is shown as an app row, as getView does.
		return 0;
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		App item = (App) getItem(position);
		View view = convertView;
		if (type == 1) {
			// Headers are inflated anew on every call and never reuse convertView.
			view = View.inflate(getContext(), R.layout.home_tagtitle_item, null);
			TextView textTile = view.findViewById(R.id.tag_title);
			textTile.setText(item.mName);
			
		}else {
			AppItemView childview = null;
			// Summary, checked-item and image-tag settings are applied only when a row is first
			// created, so setShowSummary affects only rows built afterwards.
			if (convertView == null) {
				childview = new AppItemView(getContext(), this);
				view = childview;
				childview.setShowSummary(mShowSummary);
				childview.setCheckedItem(mCheckedItem);
				childview.setImageTag(imageTag);
			} else {
				childview = (AppItemView) convertView;
			}
			// Runs on every call, so a recycled row is rebound to the item at its new position.
			childview.setData(position, item, mDefaultDrawable, mIconListener,
					mViewType);
			
		}
		
		return view;
	}
	public void setShowSummary(boolean show) {
		mShowSummary = show;
	}

}
