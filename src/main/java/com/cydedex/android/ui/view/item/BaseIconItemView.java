/*
 * Base row view whose icon loading tries the in-memory ImageCache first, then a local image file,
 * then an ImageCache fetch that is given the listener. GetImageFileTask finds those local files on
 * a background thread and stores them on App or Banner items for later binds.
 */
package com.cydedex.android.ui.view.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.Banner;
import android.liqu.market.model.IItem;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.android.Settings;
import com.cydedex.android.cache.ImageCache;

import java.io.File;

public class BaseIconItemView extends LinearLayout {

	public BaseIconItemView(Context context) {
		super(context);
	}

	public BaseIconItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public BaseIconItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void setIcon(String icon_url, ImageView imageView,
			Drawable default_icon, ImageCache.OnIconLoadCompleteListener listener) {
		// Skips the local-file step and drops the result.
		setIcon(icon_url, imageView, default_icon, null, listener);
	}

	/**
	 * Returns true when the shown image came from memory or from an immediate ImageCache fetch
	 * with no local file. Returns false when a file or the default icon is shown, or when a memory
	 * hit also has a file on disk.
	 */
	protected boolean setIcon(String icon_url, ImageView imageView,
			Drawable default_icon, File icon_file, ImageCache.OnIconLoadCompleteListener listener) {
		boolean isLoad = true;//标识是否加载
		BitmapDrawable bitmapDrawable = ImageCache.get(icon_url);
		if (bitmapDrawable == null) {//内存中为空
			if (icon_file != null && icon_file.exists()) {
				// With image display turned off in Settings, the default icon is shown even though
				// the file exists.
				if(Settings.getInstance(getContext()).isShowImage()){
					imageView.setImageURI(Uri.fromFile(icon_file));
				}else{
					imageView.setImageDrawable(default_icon);
				}
			} else {
				Drawable drawable = ImageCache.get(getContext()
						.getApplicationContext(), icon_url, listener, true);
				if (drawable != null) {
					imageView.setImageDrawable(drawable);
					return isLoad;
				}
				// The default icon is shown when the fetch returns nothing at once.
				imageView.setImageDrawable(default_icon);
			}
		} else {
			imageView.setImageDrawable(bitmapDrawable);
			if (icon_file == null || !icon_file.exists()) {
				return isLoad;
			}
		}
		return false;
	}

	/**
	 * Other item types are ignored; the file is stored only when it exists, and the item field is
	 * written from this thread.
	 */
	static class GetImageFileTask extends Thread {
		private Context mContext;
		private IItem mItem;

		GetImageFileTask(Context context, IItem item) {
			mContext = context;
			mItem = item;
		}

		@Override
		public void run() {
			if (mItem instanceof App) {
				App app = (App) mItem;
				File icon_file = ImageCache.getImageFile(mContext,
						app.mIconUrl);
				if (icon_file != null && icon_file.exists()) {
					app.mIconFile = icon_file;
				}
			} else if (mItem instanceof Banner) {
				Banner banner = (Banner) mItem;
				File icon_file = ImageCache.getImageFile(mContext,
						banner.mImageUrl);
				if (icon_file != null && icon_file.exists()) {
					banner.mIconFile = icon_file;
				}
			}
		}
	}

}
