/*
 * Eagerly created singleton that holds a weak reference to one activity, so the stored activity
 * can still be garbage collected.
 */
package com.cydedex.android.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 记录当前在前台的 Activity (由 MarketApplication 的生命周期回调设置)
 */
public class MyActivityManager {

    private static MyActivityManager sInstance = new MyActivityManager();

    private WeakReference<Activity> mCurrentActivity;

    private MyActivityManager() {
    }

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        // Returns null when nothing was set or the activity has been collected.
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<Activity>(activity);
    }
}
