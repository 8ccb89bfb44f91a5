/*
 * Binds one Article to a list row: title, a view or comment count, time, and a strip of up to six
 * app icons. setData records the article id both as the icon strip's tag and in a title-to-id map.
 * setIcons then rebuilds the strip from scratch, and addImagview loads each icon through the
 * universal image loader. Icon size comes from the screen width, read once in the constructor.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqucn.market.model.Article;
import android.liqucn.util.ViewUtil;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.util.DisplayImageOptionsHelper;
import com.cydedex.android.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArticleItemView extends BaseIconItemView{
	private TextView mTitleTextView;
	private TextView mCommentTextView;
	private TextView mTimeTextView;
	private Article mItem;
	/**
	 * Maps title to article id; setData fills it and setIcons reads it, entries are never removed,
	 * and LinkedHashMap keeps insertion order.
	 */
	private Map<String, String> articleIds = new LinkedHashMap<>();
	private LinearLayout mLinearIcons;
	private Context context;
	WindowManager wm;
	int width;
	public ArticleItemView(Context context) {
		super(context);
		this.context = context;
		initArticleItemView();
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels, the base for icon size in setImgLayoutParams.
		width = wm.getDefaultDisplay().getWidth();
	}

	private void initArticleItemView() {
		LayoutInflater.from(getContext()).inflate(R.layout.article_item, this);
		mTitleTextView = findViewById(R.id.txt_article_title);
		mCommentTextView = findViewById(R.id.txt_article_comment);
		mTimeTextView = findViewById(R.id.txt_article_time);
		mLinearIcons = findViewById(R.id.article_icon);
	}

	public void setData(int position, Article item, Drawable default_icon,
			ImageCache.OnIconLoadCompleteListener listener) {
		mItem = item;
		mLinearIcons.setTag(mItem.mArticleId);
		articleIds.put(item.mArticleTitle, item.mArticleId);
		ViewUtil.setText(mTitleTextView, item.mArticleTitle);
		// A page view count of "0" falls back to the comment count.
		if(!"0".equals(item.mPageView)){
			ViewUtil.setText(mCommentTextView, item.mPageView);
		}else{
			ViewUtil.setText(mCommentTextView, item.mCommentcount);
		}
		ViewUtil.setText(mTimeTextView, item.mArticleTime);
		setIcons(mItem.mArticleId,listener);
	}
	
	public void setIcons(String id , ImageCache.OnIconLoadCompleteListener listener){
		// Old icons are removed first because the row is reused across articles.
		mLinearIcons.removeAllViews();
		// Icons are added only when the id stored for this title matches the strip's tag set in
		// setData.
		if(!articleIds.get(mItem.mArticleTitle).equals(mLinearIcons.getTag())){
			return ;
		}
		// At most six icons are shown; further apps are left out.
		if(mItem.mApps.size() > 6){
			addImagview(6);
		}else{
			addImagview(mItem.mApps.size());
		}
	}
	
	private void setImgLayoutParams(ImageView img){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
		// Square icons one eighteenth of the screen width: on a 1080 px screen each is 60 px, plus
		// 10 px of margin on each side.
		layoutParams.width = width/18;
		layoutParams.height = layoutParams.width;
		layoutParams.leftMargin = 10;
		layoutParams.rightMargin = 10;
		img.setLayoutParams(layoutParams);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	private void addImagview(int size){
		// The default icon is shown while loading, for an empty url and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cloneFrom(DisplayImageOptionsHelper.getCommonDisplayImageOptions())
		.showStubImage(R.drawable.ic_icon_default)
		.showImageForEmptyUri(R.drawable.ic_icon_default)
		.showImageOnFail(R.drawable.ic_icon_default)
		 .build();
		for(int a = 0 ; a<size;a++){
			ImageView img = new ImageView(context);
			setImgLayoutParams(img);
			ImageLoaderHelper.displayImage(mItem.mApps.get(a).mAppicon, img, null, options);
			mLinearIcons.addView(img);
		}
	}
}
