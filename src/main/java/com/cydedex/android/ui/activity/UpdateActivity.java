/*
 * Shows the updatable and ignored apps in two pager tabs whose titles carry each list's size.
 * setupViews builds both tabs from the shared lists in Helper. Two listeners keep the tabs
 * current. A local broadcast on an update-count change resets both tabs' data and reformats both
 * titles. A content observer on the package provider asks both tabs to refresh when download or
 * install state changes. Both listeners are registered in onCreate after the tabs exist and are
 * removed in onDestroy.
 */
package com.cydedex.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.provider.PackageProvider;
import com.cydedex.android.ui.adapter.BasePagerAdapter;
import com.cydedex.android.ui.fragment.NewManageUpdateListFragment;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用更新：可更新 / 已忽略 两页，更新数量变化时两页重新取 Helper 中的列表
 */
public class UpdateActivity extends BaseActivity {

    private NewManageUpdateListFragment mUpdateFragment;
    private NewManageUpdateListFragment mIgnoreFragment;
    /**
     * Tab titles given to the pager adapter. updateTitles overwrites index 0 (update tab) and
     * index 1 (ignore tab) in place, so this order must match the fragments list.
     */
    private List<String> mTitles = new ArrayList<String>();
    private PagerSlidingTabStrip mTabStrip;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Helper.ACTION_UPDATE_NUM_CHANGE.equals(intent.getAction())) {
                // 只在页面视图建好后刷新，之前 onCreateView 会自己 setData
                if (mUpdateFragment.getView() != null) {
                    mUpdateFragment.setData(Helper.updateList);
                }
                if (mIgnoreFragment.getView() != null) {
                    mIgnoreFragment.setData(Helper.ignoreList);
                }
                updateTitles();
            }
        }
    };

    /** 应用状态 (下载、安装) 变化时刷新按钮 */
    private ContentObserver mStateObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The handler is bound to the main looper, so this runs on the main thread and the
            // fragments can touch their views.
            mUpdateFragment.refresh();
            mIgnoreFragment.refresh();
        }
    };

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setupViews();

        // Registered after setupViews, because both callbacks use the fragments and the tab strip
        // created there.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(Helper.ACTION_UPDATE_NUM_CHANGE));
        // Passing true also reports changes on URIs below the provider's base URI.
        getContentResolver().registerContentObserver(PackageProvider.CONTENT_URI, true, mStateObserver);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_update_title));

        // The update tab lists Helper.updateList and shows the update-all button; the ignore tab
        // lists Helper.ignoreList without it.
        mUpdateFragment = new NewManageUpdateListFragment(Helper.updateList, true);
        mUpdateFragment.isShowUpdateAllButton(true);
        mIgnoreFragment = new NewManageUpdateListFragment(Helper.ignoreList, false);
        mIgnoreFragment.isShowUpdateAllButton(false);
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(mUpdateFragment);
        fragments.add(mIgnoreFragment);

        // Titles are formatted with the list sizes at this moment; for example, 3 pending updates
        // give the update title formatted with 3. updateTitles repeats this on each count change.
        mTitles.add(getString(R.string.manage_update_tab_update, Helper.updateList.size()));
        mTitles.add(getString(R.string.manage_update_tab_ignore, Helper.ignoreList.size()));

        ViewPager viewPager = findViewById(R.id.update_view_pager);
        viewPager.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), fragments, mTitles));
        mTabStrip = findViewById(R.id.update_tab);
        mTabStrip.setViewPager(viewPager);
    }

    private void updateTitles() {
        mTitles.set(0, getString(R.string.manage_update_tab_update, Helper.updateList.size()));
        mTitles.set(1, getString(R.string.manage_update_tab_ignore, Helper.ignoreList.size()));
        mTabStrip.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed before super, so neither callback reaches the fragments after
        // the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        getContentResolver().unregisterContentObserver(mStateObserver);
        super.onDestroy();
    }
}
