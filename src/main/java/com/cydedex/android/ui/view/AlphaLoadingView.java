/*
 * Builds a vertically centred loading indicator: an animated image above a gray text label, set up
 * from XML attributes or setters. The animation starts 200 ms after the view is attached, and
 * again whenever its window gains focus.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.android.R;

/**
 * Custom loading view show ImageView and a TextView , which horizontally
 * centered.Use {@link #setLoadingDrawable} to specify Animation effects
 */
public class AlphaLoadingView extends LinearLayout {

	private ImageView mImageView;
	private TextView mTextView;
	private int mDrawablePadding;
	private CharSequence mLoadingText;
	private AnimationDrawable mLoadingAnimDrawable;

	/**
	 * Without attributes the text and drawable stay null and the padding stays 0 until the setters
	 * are used.
	 */
	public AlphaLoadingView(Context context) {
		super(context);
		initLoadingView();
	}

	public AlphaLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read before initLoadingView, which copies the text, drawable and padding
		// into the child views it creates.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.LoadingView);

		// loading text
		mLoadingText = a.getString(R.styleable.LoadingView_loadingText);

		// loading icon
		mLoadingAnimDrawable = (AnimationDrawable) a
				.getDrawable(R.styleable.LoadingView_loadingDrawableRes);

		// padding between icon and text
		mDrawablePadding = a.getDimensionPixelSize(
				R.styleable.LoadingView_loadingDrawablePadding, 0);

		a.recycle();
		initLoadingView();
	}

	private void initLoadingView() {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);

		mImageView = new ImageView(getContext());
		mImageView.setImageDrawable(mLoadingAnimDrawable);
		this.addView(mImageView);

		mTextView = new TextView(getContext());
		mTextView.setText(mLoadingText);
		mTextView.setTextSize(16);
		mTextView.setTextColor(0xff666666);

		LayoutParams params = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The drawable padding becomes the gap above the text.
		params.topMargin = mDrawablePadding;
		mTextView.setLayoutParams(params);
		this.addView(mTextView);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			if (null != mLoadingAnimDrawable) {
				mLoadingAnimDrawable.start();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// start the animation after a short delay
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (null != mLoadingAnimDrawable) {
					mLoadingAnimDrawable.start();
				}
			}
		}, 200);
	}

	/**
	 * set AnimationDrawable to LoadingView
	 */
	public void setLoadingDrawable(AnimationDrawable animDrawable) {
		// The new drawable is not started here; it starts on the next focus gain or attach.
		mLoadingAnimDrawable = animDrawable;
		mImageView.setImageDrawable(mLoadingAnimDrawable);
	}

	public void setLoadingTextColor(int color) {
		mTextView.setTextColor(color);
	}

}
