/*
 * Holds an installed app's package name, display name, icon and a second icon set through
 * setIconDel; the class offers setters only.
 */
package com.cydedex.android.ui.base;

import android.graphics.drawable.Drawable;

/**
 * 已安装应用的名称与图标
 */
public class AppInfo {

    /**
     * The four fields are write-only here, with no getter for any of them.
     */
    private String mPackageName;
    private String mAppName;
    private Drawable mIcon;
    private Drawable mIconDel;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setIconDel(Drawable iconDel) {
        mIconDel = iconDel;
    }
}
