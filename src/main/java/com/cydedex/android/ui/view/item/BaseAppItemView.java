/*
 * Shared base for app list rows that carry a download button. Subclasses call setupViews with
 * their layout, which must hold the ids looked up there, then call setButton and setSizeView on
 * each bind. setButton passes this view's download widgets and the subclass's getPackageInfos to
 * the row's single ListDownloadButtonBusiness, and setSizeView reads that business's version code
 * and patch. The download button's tap area is widened once, after layout.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Patch;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.ViewUtil;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.business.ListDownloadButtonBusiness;
import com.cydedex.android.provider.PackageInfos;

public abstract class BaseAppItemView extends BaseIconItemView {
	protected View mRootView;
	public Button mDownloadButton;
	protected ImageView mIconImageView;
	protected TextView mTitleTextView;
	protected TextView mDownloadTextView;
	protected TextView mSizeTextView;
	protected ProgressBar mDownloadProgress;
	protected ListDownloadButtonBusiness mButtonBusiness;
	protected TextView mDownloadSppedText;
	
	
	protected LinearLayout tag_root;
	protected TextView tag1_text;
	protected TextView tag2_text;
	protected TextView tag3_text;
	protected TextView mPatchSizeTextView;
	private BaseAdapter<IItem> mAdapter;
	public BaseAppItemView(Context context, BaseAdapter<IItem> adapter) {
		super(context);
		mAdapter = adapter;
		// One button business per row view, reused for every item the row shows.
		mButtonBusiness = new ListDownloadButtonBusiness(context);
	}

	protected void setupViews(int lauoutResId) {
		LayoutInflater.from(getContext()).inflate(lauoutResId, this);
		mRootView = findViewById(R.id.root);
		mIconImageView = findViewById(R.id.icon);
		mTitleTextView = findViewById(R.id.title);
		mSizeTextView = findViewById(R.id.size);
		mPatchSizeTextView = findViewById(R.id.patch_size);
		mDownloadTextView = findViewById(R.id.download_text);
		mDownloadSppedText = findViewById(R.id.download_speed_text);
		mDownloadProgress = findViewById(R.id.download_progressbar);
		mDownloadButton = findViewById(R.id.download_button);
		tag_root = findViewById(R.id.tag_root);
		tag1_text = findViewById(R.id.tag1_text);
		tag2_text = findViewById(R.id.tag2_text);
		tag3_text = findViewById(R.id.tag3_text);
		// Widens the download button's tap area by 30 px up and down and 5 px to each side.
		expandViewTouchDelegate(mDownloadButton, 30, 30, 5, 5);
	}

	/**
	 * The view must already have a parent; the work is posted to that parent so the hit rectangle
	 * is read after layout, when it has real bounds. A parent holds a single TouchDelegate, so a
	 * later call for another child of the same parent replaces this one.
	 */
	public static void expandViewTouchDelegate(final View view,
			final int top, final int bottom, final int left,
			final int right) {

		((View) view.getParent()).post(new Runnable() {
			@Override
			public void run() {
				Rect bounds = new Rect();
				view.setEnabled(true);
				view.getHitRect(bounds);

				bounds.top -= top;
				bounds.bottom += bottom;
				bounds.left -= left;
				bounds.right += right;

				TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
				if (view.getParent() instanceof View) {
					((View) view.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});
	}
	
	/** 设置大小框 */
	protected void setSizeView(int versionCode, String sizeText) {
		mSizeTextView.setText(sizeText);
		// The full size is struck through and the patch size shown only when the app is installed
		// (versionCode > 0), the offered version is newer and a patch exists: installed 5 and
		// offered 7 with a patch shows the patch view.
		if (versionCode > 0
				&& mButtonBusiness.getVersionCode() > versionCode
				&& mButtonBusiness.getPatch() != null) {
			Patch patch = mButtonBusiness.getPatch();
			mSizeTextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG| Paint.STRIKE_THRU_TEXT_FLAG);// 设置为中划线并加清晰
			mSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);// 设置文字大小-->SP
			ViewUtil.setText(mPatchSizeTextView, patch.mSizeText);
			ViewUtil.setViewVisibility(mPatchSizeTextView, View.VISIBLE);
		} else {
			// Resets the flags, text size and patch view, since a recycled row may still carry the
			// struck-through style.
			mSizeTextView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);// 取消设置的的划线
			mSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			ViewUtil.setText(mPatchSizeTextView, null);
			ViewUtil.setViewVisibility(mPatchSizeTextView, View.GONE);
		}
	}
	
	protected void setButton(int versionCode, IItem mItem){
		mButtonBusiness.setViews(mDownloadProgress, mDownloadSppedText, mDownloadButton);
		mButtonBusiness.setData(mAdapter, getPackageInfos(), mItem, versionCode);
	}
	
	protected abstract PackageInfos getPackageInfos();
	
	/**
	 * Overrides View.getRootView to return the layout's R.id.root view rather than the top of the
	 * view hierarchy.
	 */
	@Override
	public View getRootView() {
		return mRootView;
	}
}
