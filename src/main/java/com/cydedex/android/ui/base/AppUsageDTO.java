/*
 * Carries one usage row's package name and its app_name value through plain getters and setters.
 */
package com.cydedex.android.ui.base;

/**
 * app_usage_info 中的一行 (app_name 列保存的是包名)
 */
public class AppUsageDTO {

    private String mPackageName;
    private String mApp_name;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getApp_name() {
        return mApp_name;
    }

    public void setApp_name(String app_name) {
        mApp_name = app_name;
    }
}
