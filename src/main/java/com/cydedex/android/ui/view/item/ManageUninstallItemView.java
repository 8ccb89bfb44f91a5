/*
 * Row in the uninstall list. setData fills icon, name, size, version and install date for an
 * installed app, and shows a disabled uninstalling button when the stored state of the package
 * says so. A click uninstalls the bound package in one of two ways. With root auto-uninstall on,
 * it marks the package UNINSTALLING, broadcasts that, and runs a background uninstall; otherwise
 * it opens the system uninstall screen.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.receiver.LiquReceiver;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

/**
 * 应用卸载列表的行：图标、名称、大小、版本、安装日期和卸载按钮
 */
public class ManageUninstallItemView extends BaseManageItemView {

    private Button mUninstallButton;
    /**
     * Read on click, so setData must run before the button is tapped.
     */
    private App mApp;

    public ManageUninstallItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.manage_item, this, true);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mUninstallButton = findViewById(R.id.manage_item_button);
        mUninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstall(getContext(), mApp.mPackageName);
            }
        });
    }

    public void setData(App app) {
        mApp = app;
        try {
            // The icon comes from the package manager, with the default icon when the package is
            // not installed.
            mIconImageView.setImageDrawable(getContext().getPackageManager().getApplicationIcon(app.mPackageName));
        } catch (PackageManager.NameNotFoundException e) {
            mIconImageView.setImageResource(R.drawable.ic_icon_default);
        }
        mTitleTextView.setText(app.mName);
        mSizeTextView.setText(app.mSizeText);
        mVersionTextView.setText(getContext().getString(R.string.manage_version, StringUtil.makeSafe(app.mVersionName)));
        mDateTextView.setText(Helper.formatDate(app.mDate));

        // The stored state is read on each bind, so a reused row shows the current uninstall
        // state.
        if (PackageInfos.getPackageState(getContext(), app.mPackageName) == PackageState.UNINSTALLING) {
            mUninstallButton.setText(R.string.manage_uninstall_btn_uninstalling);
            // Disabled so a second uninstall can't be started while one is running.
            mUninstallButton.setEnabled(false);
            changeButtonStyleToCancel(mUninstallButton);
        } else {
            mUninstallButton.setText(R.string.manage_uninstall_btn);
            mUninstallButton.setEnabled(true);
            changeButtonStyleToNormal(mUninstallButton);
        }
    }

    /**
     * 开启 ROOT 自动卸载时先标记 UNINSTALLING 再后台卸载 (同 BaseActivity)，否则打开系统卸载界面
     */
    private static void uninstall(Context context, String packageName) {
        if (Settings.getInstance(context).isRootAutoInstallUninstall()) {
            // Looks up the stored record and creates one when missing; the name falls back through
            // makeSafe when the app name lookup gives nothing.
            PackageInfos pi = PackageInfos.getPackageInfo(context.getContentResolver(), packageName);
            if (pi == null)
                pi = PackageInfos.createNew(context.getContentResolver(), packageName,
                        StringUtil.makeSafe(ApkUtil.getInstalledAppName(context, packageName)));
            // If no record exists or can be made, marking and broadcasting are skipped, but the
            // root uninstall still runs.
            if (pi != null) {
                pi.setState(PackageState.UNINSTALLING);
                pi.commitChange(context.getContentResolver());
                Intent i = new Intent(Helper.ACTION_APK_UNINSTALLING);
                // Local broadcast, so only receivers in this app see the state change.
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
            new LiquReceiver.SystemUninstallTask(context, packageName).execute();
        } else {
            GlobalUtil.startUninstallActivity(context, packageName);
        }
    }
}
