/*
 * Download management screen that sets up its title bar and hosts a download fragment. The
 * fragment is added only on first creation, and page start and end are reported to the analytics
 * library.
 */
package com.cydedex.android.ui.activity;

import android.os.Bundle;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.DownloadFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 下载管理
 */
public class DownloadActivity extends BaseActivity {

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_download_title));

        // A recreated activity gets the fragment back from the fragment manager, so adding it
        // again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.download_content, new DownloadFragment()).commit();
        }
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
}
