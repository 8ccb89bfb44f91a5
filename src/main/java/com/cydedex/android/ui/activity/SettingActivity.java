/*
 * Settings screen with five switches, each mirroring one flag in the shared Settings object.
 * setupViews loads every switch from its stored value before attaching this activity as the single
 * listener. onCheckedChanged then picks the flag to write from the switch's view id. Two switches
 * do more than store a value. Auto update also adds the current updatable apps to the auto-update
 * table and starts or stops the update service. Night mode changes the app-wide default night mode
 * at once.
 */
package com.cydedex.android.ui.activity;

import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.service.AutoUpdateService;
import com.cydedex.android.ui.util.Helper;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：显示图片、更新提醒、ROOT自动安装/卸载、自动更新、夜间模式，均写入 Settings。
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Settings mSettings;
    private SwitchCompat mShowImageSwitch;
    private SwitchCompat mUpdateNotificationSwitch;
    private SwitchCompat mRootAutoSwitch;
    private SwitchCompat mAutoUpdateSwitch;
    private SwitchCompat mNightModeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must be set before setupViews, which reads every stored flag from it.
        mSettings = Settings.getInstance(this);
        setupViews();
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarTitle(getString(R.string.setting_title));

        mShowImageSwitch = findViewById(R.id.setting_show_image_switch);
        mUpdateNotificationSwitch = findViewById(R.id.setting_update_notification_switch);
        mRootAutoSwitch = findViewById(R.id.setting_root_auto_switch);
        mAutoUpdateSwitch = findViewById(R.id.setting_auto_update_switch);
        mNightModeSwitch = findViewById(R.id.setting_night_mode_switch);

        // 先按已保存的值设置开关，再挂监听，避免初始化时写回
        mShowImageSwitch.setChecked(mSettings.isShowImage());
        mUpdateNotificationSwitch.setChecked(mSettings.isNotificationVersionUpdate());
        mRootAutoSwitch.setChecked(mSettings.isRootAutoInstallUninstall());
        mAutoUpdateSwitch.setChecked(mSettings.isAutoUpdate());
        mNightModeSwitch.setChecked(mSettings.isNightMode());

        mShowImageSwitch.setOnCheckedChangeListener(this);
        mUpdateNotificationSwitch.setOnCheckedChangeListener(this);
        mRootAutoSwitch.setOnCheckedChangeListener(this);
        mAutoUpdateSwitch.setOnCheckedChangeListener(this);
        mNightModeSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves all five switches. The view id decides which flag is written, and
        // any id not listed is ignored.
        switch (buttonView.getId()) {
            case R.id.setting_show_image_switch:
                mSettings.setShowImage(isChecked);
                break;
            case R.id.setting_update_notification_switch:
                mSettings.setNotificationVersionUpdate(isChecked);
                break;
            case R.id.setting_root_auto_switch:
                mSettings.setRootAutoInstallUninstall(isChecked);
                break;
            case R.id.setting_auto_update_switch:
                mSettings.setAutoUpdate(isChecked);
                // The same explicit intent is used to start and to stop, so turning the switch off
                // stops the service that turning it on started.
                Intent service = new Intent(this, AutoUpdateService.class);
                if (isChecked) {
                    // 与更新页的自动更新横幅相同: 可更新的应用全部加入自动更新
                    DatabaseHelper db = new DatabaseHelper(this);
                    // Each entry of the shared update list is cast to App and recorded by package
                    // name and version code. An empty list adds nothing, but the service is still
                    // started.
                    for (IItem item : Helper.updateList) {
                        db.addToAutoUpdate(((App) item).mPackageName, ((App) item).mVersionCode);
                    }
                    startService(service);
                } else {
                    stopService(service);
                }
                break;
            case R.id.setting_night_mode_switch:
                mSettings.setNightMode(isChecked);
                // The stored flag is written first, then the mode is applied app-wide. AppCompat
                // recreates started activities so the new mode shows without an app restart.
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause and keyed by the class's
        // simple name.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
