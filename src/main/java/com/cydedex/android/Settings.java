/*
 * Reads and writes user preferences in a private SharedPreferences file, with one boolean key per
 * setting. Writes use apply(): the new value is visible to reads at once and saved to disk
 * asynchronously. getInstance builds a new instance whenever it is given a different application
 * context.
 */
package com.cydedex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户设置
 */
public class Settings {

    private static final String PREFS_NAME = "market_settings";

    /**
     * These keys are the saved preference names. Renaming one makes the stored value unreachable,
     * so the getter falls back to its default.
     */
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_SHOW_IMAGE = "show_image";
    private static final String KEY_NOTIFICATION_VERSION_UPDATE = "notification_version_update";
    private static final String KEY_ROOT_AUTO_INSTALL_UNINSTALL = "root_auto_install_uninstall";
    private static final String KEY_UPDATE_ALL = "update_all";
    private static final String KEY_AUTO_UPDATE = "auto_update";

    private static Settings sInstance;

    private Context mContext;
    private SharedPreferences mPrefs;

    private Settings(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 每个 Application 一个实例
    public static synchronized Settings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing with the stored context lets a new Application in the same process get its own
        // instance.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Settings(appContext);
        }
        return sInstance;
    }

    public boolean isNightMode() {
        // Defaults to false. MarketApplication reads this in onCreate to choose the night mode.
        return mPrefs.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void setNightMode(boolean nightMode) {
        mPrefs.edit().putBoolean(KEY_NIGHT_MODE, nightMode).apply();
    }

    public boolean isShowImage() {
        // Image showing and version-update notifications default to true. Root install, night mode
        // and auto update default to false.
        return mPrefs.getBoolean(KEY_SHOW_IMAGE, true);
    }

    public void setShowImage(boolean showImage) {
        mPrefs.edit().putBoolean(KEY_SHOW_IMAGE, showImage).apply();
    }

    public boolean isNotificationVersionUpdate() {
        return mPrefs.getBoolean(KEY_NOTIFICATION_VERSION_UPDATE, true);
    }

    public void setNotificationVersionUpdate(boolean notify) {
        mPrefs.edit().putBoolean(KEY_NOTIFICATION_VERSION_UPDATE, notify).apply();
    }

    public boolean isRootAutoInstallUninstall() {
        return mPrefs.getBoolean(KEY_ROOT_AUTO_INSTALL_UNINSTALL, false);
    }

    public void setRootAutoInstallUninstall(boolean root) {
        mPrefs.edit().putBoolean(KEY_ROOT_AUTO_INSTALL_UNINSTALL, root).apply();
    }

    /**
     * Only a setter exists for this key in this class.
     */
    public void setUpdateAll(boolean updateAll) {
        mPrefs.edit().putBoolean(KEY_UPDATE_ALL, updateAll).apply();
    }

    public boolean isAutoUpdate() {
        return mPrefs.getBoolean(KEY_AUTO_UPDATE, false);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        mPrefs.edit().putBoolean(KEY_AUTO_UPDATE, autoUpdate).apply();
    }
}
