/*
 * Builds the manager tab: the pending update and download counts, a bar splitting memory into used
 * and available, and links to the download, APK, uninstall and settings screens, plus a night mode
 * toggle. setupViews binds the views and starts a background size check of the download folder. It
 * also registers with MarketApplication for download count changes, which arrive through onChange,
 * and onDestroyView unregisters. When the folder exceeds 524,288,000 bytes, mHandler shows a
 * dialog that offers the APK manager. The night mode toggle flips the stored setting, applies it
 * through AppCompatDelegate and tells the ThemeChange listener, which setThemeChangeListener must
 * supply beforehand.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.liqucn.util.FileUtil;
import android.liqucn.util.ViewUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.business.DownloadCountBusiness;
import com.cydedex.android.listener.ThemeChange;
import com.cydedex.android.ui.activity.DownloadActivity;
import com.cydedex.android.ui.activity.ManageApkActivity;
import com.cydedex.android.ui.activity.ManageAppUninstallActivity;
import com.cydedex.android.ui.activity.SettingActivity;
import com.cydedex.android.ui.activity.UpdateActivity;
import com.cydedex.android.ui.dialog.ApkAlertDialog;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;
import com.cydedex.android.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 我的 (管理选项卡的)
 *
 */
@SuppressLint("InflateParams")
public class MyManagerFragment extends BaseFragment implements View.OnClickListener,DownloadCountBusiness.OnDownloadCountChangeListener {

    private TextView update_appnum;// 更新数量
    private TextView update_introduce;// 更新数字后面的介绍

    private TextView txt_memory_used; // 已用空间百分比
    private TextView txt_memory_available;// 可用空间百分比
    private TextView txt_memory;

    private TextView mDloadNumTextView;// 下载数量

    private LinearLayout downoad; // 下载
    private LinearLayout apkmanager; // APK管理
    private LinearLayout uninstall; // 应用卸载
    private LinearLayout setting; // 设置
    private TextView manager_apk_warn;

    private RelativeLayout update_layout;// 更新布局
    /**
     * Public and stored even when the views are not bound yet.
     */
    public int mUpdateNum;// 更新数量
    private View rootView;

    public int mDownloadNum;

    private SwitchCompat mNightModeSwitch;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The folder check may end after the user has left the screen: no dialog then.
            if (getActivity() == null) {
                return;
            }
            ApkAlertDialog dialog = new ApkAlertDialog(getActivity());
            // The positive button opens the APK manager; the negative one only dismisses.
            dialog.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GlobalUtil.startActivity(getActivity(), ManageApkActivity.class, true);
                }
            });
            dialog.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mymanager, null);
        setupViews(inflater, rootView);
        setupNightModeView(rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        update_appnum = rootView.findViewById(R.id.update_appnum);
        update_introduce = rootView.findViewById(R.id.update_introduce);

        update_layout = rootView.findViewById(R.id.update_layout);

        downoad = rootView.findViewById(R.id.linear_manage_download);
        apkmanager = rootView.findViewById(R.id.linear_manage_apk);
        manager_apk_warn = rootView.findViewById(R.id.manager_apk_warn);
        uninstall = rootView.findViewById(R.id.linear_manage_uninstall);
        setting = rootView.findViewById(R.id.linear_manage_setting);

        update_layout.setOnClickListener(this);
        downoad.setOnClickListener(this);
        apkmanager.setOnClickListener(this);
        uninstall.setOnClickListener(this);
        setting.setOnClickListener(this);

        mDloadNumTextView = rootView.findViewById(R.id.txt_manage_download_num);

        txt_memory_used = rootView.findViewById(R.id.textview_memory_used);
        txt_memory_available = rootView.findViewById(R.id.textview_memory_available);
        txt_memory = rootView.findViewById(R.id.textview_memory);

        // Starts the folder check, fills the memory bar and shows the last known update count from
        // Helper.updateNum before any change arrives; the listener registered next is removed in
        // onDestroyView.
        setupManagerApkData();
        setMemory(txt_memory_used,txt_memory_available);
        setUpdateNum(Helper.updateNum);
        ((MarketApplication) getActivity().getApplication())
                .registerDownloadCountChangeListener(this);
    }

    private void setupManagerApkData(){
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                // Runs off the main thread; the folder under external storage is created if it is
                // missing before its size is read.
                File file = new File(Environment.getExternalStorageDirectory(),
                        "/Iuu9Market/Download");
                if (!file.exists()) {
                    file.mkdirs();
                }
                return FileUtil.getFolderSize(file);
            }

            @Override
            protected void onPostExecute(Long folderSize) {
                // 50 * 1024 * 1024 * 10 = 524,288,000 bytes, which is 500 MiB. The product still
                // fits in an int, so it does not overflow before being compared with the unboxed
                // long.
                if (folderSize > 50 * 1024 * 1024 * 10) {
                    mHandler.sendEmptyMessage(0);
                }
            }

        }.execute();
    }

    private void setupNightModeView(View rootView) {
        mNightModeSwitch = rootView.findViewById(R.id.night_mode_switch);
        // Starts from the stored setting, not from the switch's own saved state.
        mNightModeSwitch.setChecked(getSettings().isNightMode());
        mNightModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the switch to the opposite of the stored setting before setNightMode flips
                // that setting, so the switch ends up equal to the new setting. A tap on the
                // switch has already toggled it, and this keeps it in step with the setting.
                if (getSettings().isNightMode()) {
                    mNightModeSwitch.setChecked(false);
                } else {
                    mNightModeSwitch.setChecked(true);
                }
                setNightMode();
            }
        });
        // A tap anywhere on the row does the same as a tap on the switch.
        rootView.findViewById(R.id.night_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSettings().isNightMode()) {
                    mNightModeSwitch.setChecked(false);
                } else {
                    mNightModeSwitch.setChecked(true);
                }
                setNightMode();
            }
        });
    }

    /**
     * Order matters: the setting is flipped first, then read back to choose MODE_NIGHT_YES or
     * MODE_NIGHT_NO. themeChange is called with no null check, so setThemeChangeListener must have
     * run before the first toggle.
     */
    private void setNightMode() {
        getSettings().setNightMode(!getSettings().isNightMode());
        AppCompatDelegate.setDefaultNightMode(getSettings().isNightMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        themeChange.isChange(true);
    }

    private ThemeChange themeChange;

    @Override
    public void onClick(View v) {
        // The download screen opens through a plain Intent; the others go through
        // GlobalUtil.startActivity, and only the update screen is started without the extra true
        // argument.
        switch (v.getId()) {
            case R.id.update_layout: // 更新
                GlobalUtil.startActivity(getActivity(), UpdateActivity.class);
                break;
            case R.id.linear_manage_download:
                startActivity(new Intent(getActivity(), DownloadActivity.class));
                break;

            case R.id.linear_manage_apk:
                GlobalUtil.startActivity(getActivity(), ManageApkActivity.class, true);
                break;

            case R.id.linear_manage_uninstall:
                GlobalUtil.startActivity(getActivity(), ManageAppUninstallActivity.class, true);
                break;

            case R.id.linear_manage_setting:
                GlobalUtil.startActivity(getActivity(), SettingActivity.class, true);
                break;

            default:
                break;
        }
    }

    /**
     * 设置更新数量、
     * @param num 更新数量
     */
    public void setUpdateNum(int num) {
        this.mUpdateNum = num;
        // Only a positive count changes the background and the label, and nothing here resets
        // them. Example: setUpdateNum(3) sets the circular background, the label and the text "3",
        // while a later setUpdateNum(0) changes only the text, to "0".
        if (mUpdateNum > 0 && update_layout != null && update_introduce != null) {
            update_layout.setBackground(getResources().getDrawable(R.drawable.circular_layout));
            update_introduce.setText("个应用需更新");
        }
        if (update_appnum != null){
            update_appnum.setText(mUpdateNum + "");
        }
    }

    /**
     * 设置下载数量
     * @param num 下载数量
     */
    public void setDownloadNum(int num) {
        this.mDownloadNum = num;
        if (mDloadNumTextView != null) {
            // A count from 1 to 9 gets a space on each side (5 becomes " 5 "), 10 and above is
            // shown as it is (12 becomes "12"), and 0 or less hides the badge.
            if (this.mDownloadNum > 0 && this.mDownloadNum < 10) {
                mDloadNumTextView.setText(" " + this.mDownloadNum + " ");
                ViewUtil.setViewVisibility(mDloadNumTextView, View.VISIBLE);
            } else if (this.mDownloadNum >= 10) {
                mDloadNumTextView.setText(this.mDownloadNum + "");
                ViewUtil.setViewVisibility(mDloadNumTextView, View.VISIBLE);
            } else {
                ViewUtil.setViewVisibility(mDloadNumTextView, View.GONE);
            }
        }
    }

    @Override
    public void onChange(int num) {
        setDownloadNum(num);
    }

    /**
     * 按已用/可用空间的比例设置两个视图的宽度, 并显示空间大小
     * @param used 已用空间视图
     * @param available 可用空间视图
     */
    private void setMemory(TextView used, TextView available) {
        // Both totals come from Utils, and the used part is their difference.
        double all = Utils.getInstance(getActivity()).getMemoryAll();
        double other = Utils.getInstance(getActivity()).getMemoryAvailable();
        double usedMem = all - other;

        // Each view's weight is its share of the total, so their widths split in proportion: a
        // total of 64 with 16 available gives weights 0.75 and 0.25. The width of 10 is each
        // view's base before the weights share out the remaining space.
        used.setLayoutParams(new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.WRAP_CONTENT,
                (float) (usedMem / all)));
        used.setGravity(android.view.Gravity.CENTER);
        available.setLayoutParams(new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.WRAP_CONTENT,
                (float) (other / all)));
        available.setGravity(android.view.Gravity.CENTER);
        // Formatter.formatFileSize reads the values as byte counts; the casts to long drop any
        // fraction.
        txt_memory.setText("已用" + Formatter.formatFileSize(getActivity(), (long) usedMem) + "  可用"
                + Formatter.formatFileSize(getActivity(), (long) other));
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in setupViews so the application stops calling this fragment
        // once its view is gone.
        super.onDestroyView();
        ((MarketApplication) getActivity().getApplication())
                .unregisterDownloadCountChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the page timing that onPause ends with onPageEnd.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }


    /**
     * Stores the callback that setNightMode notifies, replacing any earlier one.
     */
    public void setThemeChangeListener(ThemeChange themeChange) {
        this.themeChange = themeChange;
    }
}
