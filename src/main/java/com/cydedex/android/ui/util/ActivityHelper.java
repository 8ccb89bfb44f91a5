/*
 * Per-activity helper that shows the title bar's back, search and share buttons, wires their
 * clicks, and sets the title text. Each view is found by id on its first setter call and cached.
 * onDestory drops the cached views. The key hooks return false for every key, so callers always
 * see the event as not handled.
 */
package com.cydedex.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ui.activity.SearchActivity;

/**
 * 每个 Activity 一个：绑定 include_title_bar 中的标题栏视图，并预留按键处理。
 * 创建于 Activity 的字段初始化阶段，所以视图只在第一次调用 setTitleBar* 时查找。
 */
public class ActivityHelper {

    private Activity mActivity;
    private View mBackButton;
    private View mSearchButton;
    private View mShareButton;
    private TextView mTitleText;

    /**
     * The constructor is private; instances come from createInstance.
     */
    private ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public static ActivityHelper createInstance(Activity activity) {
        return new ActivityHelper(activity);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * After this call, the next setter looks its view up again.
     */
    public void onDestory() {
        mBackButton = null;
        mSearchButton = null;
        mShareButton = null;
        mTitleText = null;
    }

    public void setTitleBarBackButton() {
        // This must run after the activity's layout with the title bar is set; otherwise
        // findViewById returns null and the next line throws.
        if (mBackButton == null) {
            mBackButton = mActivity.findViewById(R.id.title_back_button);
        }
        mBackButton.setVisibility(View.VISIBLE);
        // Each call sets a new listener that replaces the old one, so calling the setter twice
        // does no harm.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed so the activity's own back handling applies.
                mActivity.onBackPressed();
            }
        });
    }

    public void setTitleBarSearchButton() {
        if (mSearchButton == null) {
            mSearchButton = mActivity.findViewById(R.id.title_search_button);
        }
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity from the activity context, so no new-task flag is needed.
                mActivity.startActivity(new Intent(mActivity, SearchActivity.class));
            }
        });
    }

    public void setTitleBarTitle(CharSequence title) {
        if (mTitleText == null) {
            mTitleText = mActivity.findViewById(R.id.title_text);
        }
        mTitleText.setText(title);
    }

    public void setTitleBarShareButton(View.OnClickListener listener) {
        if (mShareButton == null) {
            mShareButton = mActivity.findViewById(R.id.title_share_button);
        }
        mShareButton.setVisibility(View.VISIBLE);
        // A null listener clears the click handler but still leaves the button visible.
        mShareButton.setOnClickListener(listener);
    }
}
