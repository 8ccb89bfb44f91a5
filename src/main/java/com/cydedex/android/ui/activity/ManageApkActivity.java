/*
 * Lists the .apk files found in the download directory, with their icons, and lets the user delete
 * them. A background task reads each file's package info and icon; then, on the main thread, it
 * replaces the list and icon map and refreshes the title count and empty view. Deleting a file
 * edits the same list and map. Local install and uninstall broadcasts redraw the rows so each row
 * can reflect the new install state.
 */
package com.cydedex.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.FileUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.cache.CacheConstants;
import com.cydedex.android.ui.dialog.NormalDialog;
import com.cydedex.android.ui.util.ComparatorFactory;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.item.ManageApkItemView;
import com.cydedex.android.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 安装包管理：下载目录中的 APK 文件，可安装 / 打开、删除
 */
public class ManageApkActivity extends BaseListActivity implements ManageApkItemView.OnDeleteClickListener {

    /**
     * Holds only App entries, which the adapter casts back; its size is shown in the title.
     */
    private final List<IItem> mApkList = new ArrayList<IItem>();
    /** 安装包图标，以文件路径为键 */
    private final Map<String, Drawable> mIcons = new HashMap<String, Drawable>();
    private ApkAdapter mAdapter;
    /**
     * Non-null while a load is running; setupData checks it to avoid starting a second load.
     */
    private LoadTask mLoadTask;

    /** 安装、卸载后按钮状态随之变化 */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the rows; the file list itself is not reloaded.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_apk);
        // Views come first because the receiver registered next calls mAdapter, which setupViews
        // creates.
        setupViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Helper.ACTION_APK_PACKAGE_INSTALLED);
        filter.addAction(Helper.ACTION_APK_PACKAGE_UNINSTALLED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        setupData();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_apk_title));

        mAdapter = new ApkAdapter(this, mApkList);
        getListView().setAdapter(mAdapter);
        getListView().performLoadFinish(true);
    }

    @Override
    protected void setupData() {
        if (mLoadTask != null) {
            return;
        }
        changeLoadingViewState(false);
        mLoadTask = new LoadTask();
        mLoadTask.execute();
    }

    private void showList() {
        // The title carries the entry count; for example, three files show a count of 3.
        getActivityHelper().setTitleBarTitle(getString(R.string.manage_apk_title_count, mApkList.size()));
        mAdapter.notifyDataSetChanged();
        if (mApkList.isEmpty()) {
            changeEmptyViewState(false);
            TextView empty = (TextView) getEmptyView();
            if (empty != null) {
                empty.setText(R.string.manage_apk_empty);
            }
        } else {
            changeLoadingViewState(true);
        }
    }

    @Override
    public void onDeleteClick(final App app) {
        NormalDialog dialog = new NormalDialog(this);
        dialog.setTitle(R.string.dialog_alert_title);
        dialog.setMessage(getString(R.string.manage_apk_delete_message, new File(app.mFilePath).getName()));
        dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file is removed from disk and the entry and its icon from memory. showList
                // then updates the title count and switches to the empty view once the last file
                // is gone.
                new File(app.mFilePath).delete();
                mApkList.remove(app);
                mIcons.remove(app.mFilePath);
                GlobalUtil.shortToast(ManageApkActivity.this, R.string.manage_apk_toast_deleted);
                showList();
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel, null);
        dialog.show();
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if (mLoadTask != null) {
            // cancel(false) lets a running scan finish but keeps onPostExecute from running, so
            // the finished activity's list is not touched.
            mLoadTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * 读出下载目录中每个 .apk 的包信息和图标，按修改时间新的在前
     */
    private class LoadTask extends AsyncTask<Void, Void, List<App>> {

        /**
         * Filled on the worker thread and copied into mIcons only in onPostExecute, so the
         * adapter's map is touched only on the main thread.
         */
        private final Map<String, Drawable> mLoadedIcons = new HashMap<String, Drawable>();

        @Override
        protected List<App> doInBackground(Void... params) {
            Context context = getApplicationContext();
            PackageManager pm = context.getPackageManager();
            List<App> list = new ArrayList<App>();
            File[] files = new File(CacheConstants.DEFAULT_DL_SUBDIR).listFiles();
            // listFiles returns null when the directory is missing or unreadable, which yields an
            // empty list.
            if (files == null) {
                return list;
            }
            for (File file : files) {
                // Skips directories and any name not ending in .apk; the check ignores case, so
                // .APK also counts.
                if (!file.isFile() || !file.getName().toLowerCase().endsWith(".apk")) {
                    continue;
                }
                App app = ApkUtil.getApkFileInfo(context, file);
                // When the archive's info cannot be read, the entry still appears with the file
                // name and size, but without an icon.
                if (app == null) {
                    app = new App();
                    app.mName = file.getName();
                    app.mSize = file.length();
                    app.mSizeText = FileUtil.formatFileSize(app.mSize);
                } else {
                    PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    if (info != null && info.applicationInfo != null) {
                        // Pointing both source paths at the archive lets loadIcon read the icon
                        // from a file that is not installed.
                        info.applicationInfo.sourceDir = file.getAbsolutePath();
                        info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                        mLoadedIcons.put(file.getAbsolutePath(), info.applicationInfo.loadIcon(pm));
                    }
                }
                app.mFilePath = file.getAbsolutePath();
                app.mDate = file.lastModified();
                list.add(app);
            }
            // Sorted on mDate, the file's last-modified time, newest first.
            Collections.sort(list, ComparatorFactory.createComparator(ComparatorFactory.TYPE_DATE,
                    ComparatorFactory.ORDER_DESC));
            return list;
        }

        @Override
        protected void onPostExecute(List<App> result) {
            // Clearing the field lets a later setupData start a new load.
            mLoadTask = null;
            mApkList.clear();
            mApkList.addAll(result);
            mIcons.clear();
            mIcons.putAll(mLoadedIcons);
            showList();
        }
    }

    private class ApkAdapter extends BaseAdapter<IItem> {

        ApkAdapter(Context context, List<IItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ManageApkItemView view;
            // Reused rows already carry the delete listener, so it is set only on newly created
            // rows.
            if (convertView instanceof ManageApkItemView) {
                view = (ManageApkItemView) convertView;
            } else {
                view = new ManageApkItemView(getContext());
                view.setOnDeleteClickListener(ManageApkActivity.this);
            }
            App app = (App) getItem(position);
            // Entries loaded without package info have no icon in the map, so null is passed for
            // them.
            view.setData(app, mIcons.get(app.mFilePath));
            return view;
        }
    }
}
