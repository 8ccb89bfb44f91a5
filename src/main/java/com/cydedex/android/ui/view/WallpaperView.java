/*
 * Shows one wallpaper image scaled to the screen height inside a horizontal scroll view, so images
 * wider than the view can be panned sideways. ACTION_DOWN records whether the scroll is at the
 * left or right edge. A release at least 70 px away, in the same direction as an edge already
 * reached (or with scrolling disabled), is reported to OnSwitchWallpaperListener instead of
 * scrolling further. Every scroll and layout passes the current offset and the scaled image width
 * to OnScrollChangeListener. setWallpaperDrawable must run before the scroll helpers, which rely
 * on the scaled width.
 */
package com.cydedex.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.liqucn.util.DeviceUtil;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

@SuppressLint("ClickableViewAccessibility")
public class WallpaperView extends HorizontalScrollView {
	private float mLastMotionX;
	private boolean mReachLeft; // 是否向左已经到头
	private boolean mReachRight; // 是否向右已经到头
	private boolean mEnableScroll = true; // 是否允许滚动
	private OnSwitchWallpaperListener mOnSwitchWallpaperListener;
	private OnScrollChangeListener mOnScrollChangeListener;
	private ImageView mImageView;
	private Context mContext;
	private int mImageWidth;
	private int mImageHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Last horizontal offset from onScrollChanged, replayed to the listener after each layout.
	 */
	private int mScroll;

	public WallpaperView(Context context) {
		this(context, null);
	}

	public WallpaperView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WallpaperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(true);
		// Temporary centred wrap-content params; setWallpaperDrawable replaces them with the
		// scaled size.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mImageView = new ImageView(mContext);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);// 调整至最合适大小
		mImageView.setLayoutParams(params);
		Rect rect = DeviceUtil.getScreenRect(mContext);
		// The screen rect's right and bottom are used directly as width and height, so its origin
		// is taken as 0,0.
		mScreenWidth = rect.right;
		mScreenHeight = rect.bottom;
		this.addView(mImageView);
	}

	public void setWallpaperDrawable(Drawable drawable) {
		mImageView.setBackgroundDrawable(drawable);// 添加壁纸
		final int width = drawable.getIntrinsicWidth();
		final int height = drawable.getIntrinsicHeight();
		// Scales so the image height equals the screen height: a 1080x1440 drawable on a 1920 px
		// tall screen gives rate 1.333 and a 1440x1920 image.
		final float rate = (float) mScreenHeight / (float) height;
		mImageWidth = (int) (rate * width);
		mImageHeight = (int) (rate * height);

		mImageView.setLayoutParams(new FrameLayout.LayoutParams(mImageWidth, mImageHeight));// 按屏幕高度缩放后的宽高
		mImageView.setMinimumWidth(mImageWidth);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);// 调整至最合适大小
		drawable.setCallback(null);
		this.requestLayout();
	}

	public void setEnableScroll(boolean enable) {
		this.mEnableScroll = enable;
	}

	public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
		this.mOnScrollChangeListener = onScrollChangeListener;
	}

	public void setOnSwitchWallpaperListener(OnSwitchWallpaperListener onSwitchWallpaperListener) {
		this.mOnSwitchWallpaperListener = onSwitchWallpaperListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mScroll = l; // 记录滚动位置
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(l, mImageWidth);// 刷新UI指示器
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(mScroll, mImageWidth); // 布局后按记录的位置刷新指示器
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// When the image is no wider than the view, both edges count as reached and the event
			// is consumed, so any later swipe switches wallpaper.
			if (mImageView.getMeasuredWidth() <= getMeasuredWidth()) {// 图片宽度小于屏幕宽度，不允许滚动
				mReachLeft = true;
				mReachRight = true;
				return true;
			}
			// A 2 px tolerance treats positions near either end as the edge.
			if (getScrollX() <= 2) {
				mReachLeft = true;
				mReachRight = false;
			} else if (getScrollX() + getMeasuredWidth() >= mImageView.getMeasuredWidth() - 2) {
				mReachLeft = false;
				mReachRight = true;
			} else {
				mReachLeft = false;
				mReachRight = false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			// A positive difference means the finger moved left; 70 px is the switch threshold in
			// both directions.
			if (mLastMotionX - ev.getX() > 70) {// 手势滑动宽度超过切换壁纸判定宽度
				if (!mReachRight && mEnableScroll) {
					// A swipe that only now reaches the right edge just marks it, so a further
					// left swipe is needed to switch to the next wallpaper.
					if (getScrollX() + getMeasuredWidth() >= mImageView.getMeasuredWidth() - 2) {
						mReachLeft = false;
						mReachRight = true;
					}
				} else {// 切换下一个桌面
					if (mOnSwitchWallpaperListener != null) {
						mOnSwitchWallpaperListener.onSwitchToNext();
					}
					mReachLeft = false;
					mReachRight = false;
				}
			} else if (mLastMotionX - ev.getX() < -70) {// 手势滑动宽度超过切换壁纸判定宽度
				if (!mReachLeft && mEnableScroll) {
					if (getScrollX() <= 2) {
						mReachLeft = true;
						mReachRight = false;
					}
				} else { // 切换上一个桌面
					if (mOnSwitchWallpaperListener != null) {
						mOnSwitchWallpaperListener.onSwitchToPrevious();
					}
					mReachLeft = false;
					mReachRight = false;
				}
			} else {
				mReachLeft = false;
				mReachRight = false;
			}
		// The release cases fall through here and only break.
		default:
			break;
		}

		// With scrolling disabled the event is consumed without panning; swipe detection above has
		// already run.
		if (!mEnableScroll) {
			return true;
		}

		// An IllegalArgumentException from the base scroll handling is swallowed, and the event is
		// then reported as not handled.
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		}
		return false;
	}

	/** 移动到最左侧 */
	public void scrollToLeft() {
		this.scrollTo(0, 0);
	}

	/** 移动到中间 */
	public void scrollToCenter() {
		// Centres the overflow: a 1440 px image on a 1080 px screen scrolls to (1440 - 1080) / 2 =
		// 180.
		this.scrollTo(Math.abs(mImageWidth - mScreenWidth) / 2, 0);
	}

	/** 移动到最右侧 */
	public void scrollToRight() {
		// HorizontalScrollView clamps scrollTo to its scroll range, so the full image width lands
		// at the rightmost position.
		this.scrollTo(mImageWidth, 0);
	}

	/**
	 * 切换壁纸监听
	 * 
	 */
	public interface OnSwitchWallpaperListener {
		/**
		 * Fired after a right swipe when the left edge was already reached or scrolling is
		 * disabled.
		 */
		public void onSwitchToPrevious();

		/**
		 * Fired after a left swipe when the right edge was already reached or scrolling is
		 * disabled.
		 */
		public void onSwitchToNext();
	}

	/**
	 * 壁纸变换监听
	 * 
	 */
	public interface OnScrollChangeListener {
		/**
		 * offsetX is the current horizontal scroll; maxX is the scaled image width.
		 */
		public void onScrollChanged(int offsetX, int maxX);
	}
}
