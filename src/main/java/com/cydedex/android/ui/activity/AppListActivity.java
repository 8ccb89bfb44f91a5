/*
 * Opens a list of apps for one tag. launchForTag packs the tag's URL and name into the intent, and
 * onCreate sets up the title bar and hosts a list fragment whose arguments are those same extras.
 * Page start and end are reported to the analytics library in onResume and onPause.
 */
package com.cydedex.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.AppTag;
import android.os.Bundle;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 标签应用列表
 */
public class AppListActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra_title";

    public static void launchForTag(Context context, AppTag tag) {
        Intent intent = new Intent(context, AppListActivity.class);
        intent.putExtra("extra_url", tag.mUrl);
        intent.putExtra(EXTRA_TITLE, tag.mName);
        // Asks the list fragment to show each app's summary.
        intent.putExtra(AppListFragment.EXTRA_SHOW_SUMMARY, true);
        // 列表行里的 Context 不一定是 Activity
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarSearchButton();
        getActivityHelper().setTitleBarTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // Adds the fragment only on first creation; after recreation, the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            AppListFragment fragment = new AppListFragment();
            fragment.setArguments(BaseActivity.intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.app_list_content, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onPageStart is paired with an onPageEnd in onPause under the same class name.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
