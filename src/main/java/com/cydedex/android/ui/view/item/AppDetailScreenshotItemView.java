/*
 * Shows one screenshot on an app's detail page. The constructor inflates the item layout into this
 * view and caches its child views, and setData loads the given url into the screenshot image
 * through Glide, stretched to fill the view.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;

import java.util.HashSet;

/**
 * 详细资料 载图ITEM
 */
public class AppDetailScreenshotItemView extends RelativeLayout {
	private Context mContext;

	private ImageView mScreenshotImageView;
	/** 加载中 */
	private View mDefaultImageView;
	private View mClickToShowView;

	public AppDetailScreenshotItemView(Context context) {
		super(context);
		mContext = context;
		initAppDetailScreenshotItemView();
	}

	private void initAppDetailScreenshotItemView() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.app_detail_screenshot_item, this);
		// Both lookups need the inflate call above to have run first, otherwise they find nothing.
		mScreenshotImageView = findViewById(R.id.screenshot_image);
		mDefaultImageView = findViewById(R.id.default_image);
	}

	public void setData(String url, HashSet<String> tags,
			ImageCache.OnIconLoadCompleteListener listener) {

		mScreenshotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Glide.with(mContext).load(url).into(mScreenshotImageView);
	}
}
