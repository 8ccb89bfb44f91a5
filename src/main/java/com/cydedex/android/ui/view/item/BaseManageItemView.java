/*
 * Base for management list rows. Subclasses inflate their own layout, then call setupViews to find
 * the shared icon, title, size, version and date views. The changeButtonStyle helpers swap a
 * button's background drawable and text color for the cancel, normal, import and launch states.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.android.R;

public class BaseManageItemView extends RelativeLayout {
	protected ImageView mIconImageView;
	protected TextView mTitleTextView;
	protected TextView mSizeTextView;
	protected TextView mVersionTextView;
	protected TextView mDateTextView;

	public BaseManageItemView(Context context) {
		super(context);
	}

	/**
	 * Inflates nothing; calling it before the subclass inflates its layout leaves every field
	 * null.
	 */
	protected void setupViews() {
		mIconImageView = findViewById(R.id.icon);
		mTitleTextView = findViewById(R.id.title);
		mSizeTextView = findViewById(R.id.size);
		mVersionTextView = findViewById(R.id.version);
		mDateTextView = findViewById(R.id.date);
	}

	/**
	 * Only cancel uses its own text color; the other three share default_background.
	 */
	protected void changeButtonStyleToCancel(Button button) {
		button.setBackgroundResource(R.drawable.list_btn_cancel);
		button.setTextColor(getResources().getColor(R.color.list_btn_cancel_text));
	}
	
	protected void changeButtonStyleToNormal(Button button) {
		button.setBackgroundResource(R.drawable.list_btn_normal);
		button.setTextColor(getResources().getColor(R.color.default_background));
	}
	
	protected void changeButtonStyleToImport(Button button) {
		button.setBackgroundResource(R.drawable.list_btn_import);
		button.setTextColor(getResources().getColor(R.color.default_background));
	}
	
	protected void changeButtonStyleToLaunch(Button button) {
		button.setBackgroundResource(R.drawable.list_btn_launch);
		button.setTextColor(getContext().getResources().getColor(
				R.color.default_background));
	}

}
