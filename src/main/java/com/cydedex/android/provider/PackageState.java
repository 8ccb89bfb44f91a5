package com.cydedex.android.provider;

/**
 * 应用在市场中的状态（下载、安装、更新、卸载）
 */
public enum PackageState {
    INSTALL_WAIT,
    INSTALL_DOWNLOADING,
    INSTALL_DOWNLOADING_PAUSED,
    INSTALL_DOWNLOADED,
    INSTALLING,
    INSTALLED,
    UPDATE_WAIT,
    UPDATE_DOWNLOADING,
    UPDATE_DOWNLOADING_PAUSED,
    UPDATE_DOWNLOADED,
    UPDATING,
    UNINSTALLING,
    DOWNLOAD_FAILED;

    public boolean isUpdate() {
        return this == UPDATE_WAIT || this == UPDATE_DOWNLOADING || this == UPDATE_DOWNLOADING_PAUSED
                || this == UPDATE_DOWNLOADED || this == UPDATING;
    }
}
