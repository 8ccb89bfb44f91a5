package com.cydedex.android.ui.base;

import android.graphics.drawable.Drawable;

/**
 * 已安装应用的名称与图标
 */
public class AppInfo {

    private String mPackageName;
    private String mAppName;
    private Drawable mIcon;
    private Drawable mIconDel;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIconDel() {
        return mIconDel;
    }

    public void setIconDel(Drawable iconDel) {
        mIconDel = iconDel;
    }
}
