/*
 * Passes an APK file to GlobalUtil to open the system installer.
 */
package com.cydedex.android.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** 打开系统安装界面 */
    public static void install(Context context, File apk) {
        GlobalUtil.startAppInstall(context, apk);
    }
}
