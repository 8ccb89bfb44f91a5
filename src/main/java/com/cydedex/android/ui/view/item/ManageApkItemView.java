/*
 * List row for a stored APK file, bound through setData. It shows icon, name, size, date and a
 * version line, then sets up the action button by comparing the installed version code of the same
 * package with the file's. An equal code turns it into a launch button. Any other code installs
 * the file, with the important style when the installed code is lower. A file with no package name
 * hides the action, while the delete button always shows and hands the bound App to the listener.
 */
package com.cydedex.android.ui.view.item;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cydedex.android.R;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;

/**
 * 安装包管理的行：未安装或已安装旧版本时 "安装"，已安装同一版本时 "打开"，另有删除
 */
public class ManageApkItemView extends BaseManageItemView {

    public interface OnDeleteClickListener {
        void onDeleteClick(App app);
    }

    private Button mActionButton;
    private Button mDeleteButton;
    /**
     * Set in setData and read by the delete click, so a click before binding passes null.
     */
    private App mApp;
    private OnDeleteClickListener mOnDeleteClickListener;

    public ManageApkItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.manage_item, this, true);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mActionButton = findViewById(R.id.manage_item_button);
        mDeleteButton = findViewById(R.id.manage_item_delete_button);
        // Delete is always offered, even for files that can't be parsed.
        mDeleteButton.setVisibility(View.VISIBLE);
        changeButtonStyleToCancel(mDeleteButton);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteClickListener != null) {
                    mOnDeleteClickListener.onDeleteClick(mApp);
                }
            }
        });
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    /**
     * @param icon 安装包的图标, 没有时用默认图标
     */
    public void setData(final App app, Drawable icon) {
        // Each path below overwrites the button state it relies on, so a reused row does not keep
        // a previous app's setup.
        mApp = app;
        if (icon != null) {
            mIconImageView.setImageDrawable(icon);
        } else {
            mIconImageView.setImageResource(R.drawable.ic_icon_default);
        }
        mTitleTextView.setText(app.mName);
        mSizeTextView.setText(app.mSizeText);
        mDateTextView.setText(Helper.formatDate(app.mDate));

        // 无法解析的安装包只能删除
        if (StringUtil.isEmpty(app.mPackageName)) {
            mVersionTextView.setText(R.string.toast_apk_invalid);
            mActionButton.setVisibility(View.GONE);
            return;
        }
        // Shown again because an earlier bind to an unparsable file may have hidden it.
        mActionButton.setVisibility(View.VISIBLE);

        String version = getContext().getString(R.string.manage_version, StringUtil.makeSafe(app.mVersionName));
        int installedVersion = ApkUtil.getVersionCode(getContext(), app.mPackageName);
        // A file with code 120 and an installed app with code 120 gets a launch button instead of
        // install.
        if (installedVersion == app.mVersionCode) {
            mVersionTextView.setText(getContext().getString(R.string.manage_apk_state_installed, version));
            mActionButton.setText(R.string.manage_apk_btn_launch);
            changeButtonStyleToLaunch(mActionButton);
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launch(app.mPackageName);
                }
            });
            return;
        }

        // A negative installed code is shown as not installed.
        if (installedVersion < 0) {
            mVersionTextView.setText(getContext().getString(R.string.manage_apk_state_not_installed, version));
        } else {
            // Lists both the file's version and the installed version name.
            mVersionTextView.setText(getContext().getString(R.string.manage_apk_state_other_version, version,
                    getInstalledVersionName(app.mPackageName)));
        }
        mActionButton.setText(R.string.manage_apk_btn_install);
        // A lower installed code, including a negative one, gets the important style, e.g. 110
        // against 120; a newer install such as 130 gets the normal style but still offers install.
        if (installedVersion < app.mVersionCode) {
            changeButtonStyleToImport(mActionButton);
        } else {
            changeButtonStyleToNormal(mActionButton);
        }
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the file at the stored path to the system installer.
                GlobalUtil.startAppInstall(getContext(), new File(app.mFilePath));
            }
        });
    }

    private String getInstalledVersionName(String packageName) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package is no longer installed.
            return null;
        }
    }

    private void launch(String packageName) {
        // Packages without a launcher activity return null, which is reported with a toast.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            GlobalUtil.shortToast(getContext(), R.string.manage_apk_toast_cannot_launch);
            return;
        }
        // Needed because the row's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
