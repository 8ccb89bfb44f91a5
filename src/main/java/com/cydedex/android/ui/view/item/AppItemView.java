/*
 * Binds one App to a row of an app list, reusing the icon, title, size and download-button views
 * that the parent class sets up. setData does all the binding: it resets the tags, fills rating,
 * icon, name, version and download count, then branches on the list's view type for rank badges or
 * a checkbox. It then fetches install info, wires the download button and size, and chooses
 * between summary text and up to three tag links. setShowSummary, setImageTag and setCheckedItem
 * only store values that the next setData call reads.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.cydedex.android.ui.view.MyRatingBar;
import com.squareup.picasso.Picasso;

import java.util.Map;

/** APP列表ITEM */
public class AppItemView extends BaseAppItemView{
	private TextView mSummaryTextView;
	private TextView mRankTextView;
	private App mItem;
	private CheckBox mCheckbox;
	private Map<String, IItem> mCheckedItem;
	private Context mContext;
	private TextView[] mTagTextViewArray = null;
	private View mGuanfangView;
	private View mWangyouView;
	private TextView mVersionText;
	private MyRatingBar mRatingBar; 
	private PackageInfos mPackageInfos;
	
	/** 是否显示摘要，而不显示标签，默认是显示的，即默认为TRUE */
	private boolean mShowSummary = true;

	public AppItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context, adapter);
		mContext = context;
		initAppItemView();
	}

	private void initAppItemView() {
		this.setupViews(R.layout.app_item);
		mVersionText = findViewById(R.id.version_text);
		mSummaryTextView = findViewById(R.id.summary);
		mGuanfangView = findViewById(R.id.guanfang_image);
		mWangyouView = findViewById(R.id.wangyou_image);
		mRankTextView = findViewById(R.id.rank_text);
		mRatingBar = findViewById(R.id.myRatingBar);
		mCheckbox = findViewById(R.id.checkbox);
	}

	public void setShowSummary(boolean showSummary) {
		this.mShowSummary = showSummary;
	}
	
	/**
	 * Passed to Picasso as the request tag, so icon loads for this list can be paused or cancelled
	 * together by that tag.
	 */
	private Context imageTag;
	public void setImageTag(Context tag){
		this.imageTag = tag;
	}

	/**
	 * position is the 0-based row index and is used only for rank badges; default_icon is shown
	 * when the item has no icon url.
	 */
	public void setData(int position, App item, Drawable default_icon,
			ImageCache.OnIconLoadCompleteListener listener, int viewType) {
		mItem = item;
		// Tags start hidden on each bind so a recycled row does not keep an earlier item's tags;
		// setTagView shows them again when needed.
		tag_root.setVisibility(View.GONE);
		tag1_text.setVisibility(View.GONE);
		tag2_text.setVisibility(View.GONE);
		tag3_text.setVisibility(View.GONE);
		
		if(!StringUtil.isEmpty(mItem.mHot)){
			// mHot is expected as a percentage string: "80%" gives 80 * 0.05 = 4.0 stars, so 100%
			// maps to 5; with no hot value the bar shows 3.
			String hotPercent = mItem.mHot.substring(0, mItem.mHot.indexOf("%"));
			mRatingBar.setRating(Float.parseFloat(hotPercent)*0.05f);
		}else{
			mRatingBar.setRating(3.0f);
		}
		// A row with no icon url shows the default icon, not the one the recycled view last loaded.
		if (!StringUtil.isEmpty(mItem.mIconUrl)) {
			Picasso.with(mContext).load(mItem.mIconUrl).tag(imageTag).into(mIconImageView);
		} else {
			Picasso.with(mContext).cancelRequest(mIconImageView);
			mIconImageView.setImageDrawable(default_icon);
		}//设置应用icon
		
		mTitleTextView.setText(mItem.mName != null ? mItem.mName : "");//设置应用名字
		mVersionText.setText(mItem.mVersionName != null ? mItem.mVersionName
				: "");//设置应用版本
		ViewUtil.setText(mDownloadTextView,// 设置下载量
				mItem.mDownloadNumLabel != null ? mItem.mDownloadNumLabel : "");
		ViewUtil.setViewVisibility(mGuanfangView,
				mItem.mIsGuanfang ? View.VISIBLE : View.GONE);
		ViewUtil.setViewVisibility(mWangyouView,
				mItem.mIsWangyou ? View.VISIBLE : View.GONE);
		
		
		
		// 1 和 3 为排行列表
		if (viewType == AppListFragment.VIEW_TYPE_RANK || viewType == AppListFragment.VIEW_TYPE_RANK_DOWNLOAD) {
			// Rows 0 to 2 get medal drawables with no text. In the download ranking, later rows
			// show position + 1 on a plain badge (position 3 shows "4"); in the other ranking they
			// hide the badge but keep its space.
			if (position == 0) {
				mRankTextView.setBackgroundResource(R.drawable.num_1);
				mRankTextView.setText("");
				ViewUtil.setViewVisibility(mRankTextView, View.VISIBLE);
			} else if (position == 1) {
				mRankTextView.setBackgroundResource(R.drawable.num_2);
				mRankTextView.setText("");
				ViewUtil.setViewVisibility(mRankTextView, View.VISIBLE);
			} else if (position == 2) {
				mRankTextView.setBackgroundResource(R.drawable.num_3);
				mRankTextView.setText("");
				ViewUtil.setViewVisibility(mRankTextView, View.VISIBLE);
			} else if (viewType == AppListFragment.VIEW_TYPE_RANK_DOWNLOAD) {
				mRankTextView.setTextColor(getResources().getColor(R.color.rank_num_text));
				mRankTextView.setBackgroundResource(R.drawable.rank_num_bg);
				mRankTextView.setText(String.valueOf(position + 1));
				ViewUtil.setViewVisibility(mRankTextView, View.VISIBLE);
			}else {
				ViewUtil.setViewVisibility(mRankTextView, View.INVISIBLE);
			}
			// Rank lists replace the download count set above with mTop_data, in the highlighted
			// text color.
			ViewUtil.setViewVisibility(mDownloadTextView, View.VISIBLE);
			ViewUtil.setText(mDownloadTextView, mItem.mTop_data != null ? mItem.mTop_data : "");
			mDownloadTextView.setTextColor(getResources().getColor(R.color.tab_home_text_checked));//设置应用下载量
		} else if (viewType == AppListFragment.VIEW_TYPE_CHECKBOX) {
			// 设置复选框
			ViewUtil.setViewVisibility(mCheckbox, View.VISIBLE);
			// Checkbox rows hide the download button but keep its space; the box is ticked when
			// the package name is a key of the map from setCheckedItem.
			ViewUtil.setViewVisibility(mDownloadButton, View.INVISIBLE);
			if (mCheckedItem != null
					&& mCheckedItem.containsKey(mItem.mPackageName)) {
				mCheckbox.setChecked(true);
			} else {
				mCheckbox.setChecked(false);
			}
		}
		
		// The package's version code on the device, fed to both setButton and setSizeView.
		int versionCode = ApkUtil.getVersionCode(getContext(), mItem.mPackageName);
		// Must be fetched before setButton, because setButton reads it back through
		// getPackageInfos.
		mPackageInfos = PackageInfos.getPackageInfo(getContext().getContentResolver(), mItem.mPackageName);
		// 设置详情与大小
		if (viewType != AppListFragment.VIEW_TYPE_CHECKBOX) {
			if (viewType == AppListFragment.VIEW_TYPE_ZHUANTI_LIST) {
				// 专题增加个自定义按钮
				mSizeTextView.setText(mItem.mAppSizeText);// 设置大小
				this.mButtonBusiness.setZhuanTi(true);
			}
			setButton(versionCode, mItem);
		}
		
		// Runs after setButton, since setSizeView reads the version code and patch from
		// mButtonBusiness; checkbox lists skip setButton.
		setSizeView(versionCode, mItem.mAppSizeText);// 设置大小

		// With summaries on, a non-empty summary wins and tags stay hidden; an empty summary falls
		// back to tags, as does turning summaries off.
		if (mShowSummary) {// 显示摘要
			if (!StringUtil.isEmpty(mItem.mSummary)) {
				mSummaryTextView.setText(mItem.mSummary);
				mSummaryTextView.setVisibility(View.VISIBLE);
				tag_root.setVisibility(View.GONE);
			} else {
				mSummaryTextView.setVisibility(View.GONE);
				setTagView();
			}
		} else {
			mSummaryTextView.setVisibility(View.GONE);// 不显示摘要
			setTagView();// 显示标签
		}
		
	}
	
	/**
	 * Shows up to three tags, one per text view, and each opens the tag's app list on click. It
	 * stops at the first tag with an empty name, so later tags stay hidden; with no tags the tag
	 * row stays hidden from setData.
	 */
	private void setTagView() {
		mTagTextViewArray = new TextView[] {
				findViewById(R.id.tag1_text),
				findViewById(R.id.tag2_text),
				findViewById(R.id.tag3_text) };
		if (mItem.mTags == null || mItem.mTags.isEmpty()) {
			return;
		}
		tag_root.setVisibility(View.VISIBLE);
		for (int i=0; i<mItem.mTags.size() && i<mTagTextViewArray.length; i++) {
			final AppTag tag = mItem.mTags.get(i);
			if (StringUtil.isEmpty(mItem.mTags.get(i).mName)) {
				return;
			}
			mTagTextViewArray[i].setText(mItem.mTags.get(i).mName);
			mTagTextViewArray[i].setTag(tag);
			mTagTextViewArray[i].setVisibility(View.VISIBLE);
			mTagTextViewArray[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppListActivity.launchForTag(mContext, tag);
				}
			});
		}
	}
	/**
	 * Same tag binding as setTagView, but through the parent's tag fields, and it does not stop on
	 * an empty tag name.
	 */
	private void setView(){
		if (mItem.mTags != null && !mItem.mTags.isEmpty()){
			tag_root.setVisibility(View.VISIBLE);
			for (int i = 0 ; i < mItem.mTags.size() && i < 3 ; i++){
				final AppTag tag = mItem.mTags.get(i);
				if (i == 0){
					tag1_text.setText(tag.mName);
					tag1_text.setTag(tag);
					tag1_text.setVisibility(View.VISIBLE);
					tag1_text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AppListActivity.launchForTag(mContext, tag);
						}
					});
				} else if (i == 1){
					tag2_text.setText(tag.mName);
					tag2_text.setTag(tag);
					tag2_text.setVisibility(View.VISIBLE);
					tag2_text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AppListActivity.launchForTag(mContext, tag);
						}
					});
				} else if (i == 2){
					tag3_text.setText(tag.mName);
					tag3_text.setTag(tag);
					tag3_text.setVisibility(View.VISIBLE);
					tag3_text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AppListActivity.launchForTag(mContext, tag);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns the install info fetched in the latest setData, or null before the first call.
	 */
	@Override
	protected PackageInfos getPackageInfos() {
		return mPackageInfos;
	}
	
	/**
	 * Keyed by package name; the map is read only on the next setData, so the box state does not
	 * change until the row is bound again.
	 */
	public void setCheckedItem(Map<String, IItem> checkedItem) {
		mCheckedItem = checkedItem;
	}
	
}
