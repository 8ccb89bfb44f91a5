/*
 * Hosts the uninstall-management fragment under a title bar and keeps the title showing how many
 * items are in that fragment's list adapter. onCreate adds the fragment once. onStart then takes
 * its adapter and registers a data-set observer, which onDestroy removes. A call to the public
 * changeTitleCount first puts a count in the title, and only after that call does the observer
 * rewrite the title on each list change.
 */
package com.cydedex.android.ui.activity;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.ManageAppUninstallFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 应用卸载：标题显示已安装应用的数量
 */
public class ManageAppUninstallActivity extends BaseActivity {

    /**
     * Adapter taken from the fragment in onStart. It stays null until the fragment has created
     * one, so onStart tries again on each start until it is set.
     */
    private ArrayAdapter mAdapter;
    /** 列表加载完 (Fragment 第一次给出数量) 后，列表变化时跟着更新数量 */
    private boolean mCountShown;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Before the first changeTitleCount call the title keeps the plain text from onCreate,
            // so adapter changes while the list is still loading show no count.
            if (mCountShown) {
                changeTitleCount(mAdapter.getCount());
            }
        }
    };

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_uninstall);
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_uninstall_title));

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second fragment in the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.uninstall_content, new ManageAppUninstallFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdapter == null) {
            ManageAppUninstallFragment fragment = (ManageAppUninstallFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.uninstall_content);
            // If the fragment has not built its adapter yet, nothing is registered and the next
            // onStart tries again.
            if (fragment != null && fragment.getAdapter() != null) {
                mAdapter = fragment.getAdapter();
                mAdapter.registerDataSetObserver(mObserver);
            }
        }
    }

    public void changeTitleCount(int count) {
        // Set before the title changes so that every later adapter change through mObserver keeps
        // the count current. For example, a count of 12 formats the count title string with 12.
        mCountShown = true;
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_uninstall_title_count, count));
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
        // Unregister only when onStart got an adapter, because the observer was never registered
        // otherwise.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        super.onDestroy();
    }
}
