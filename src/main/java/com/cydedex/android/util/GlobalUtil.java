/*
 * Static helpers for toasts, for opening system screens (network settings, uninstall, package
 * installer) and app activities, for checking external storage and for running a command through
 * su. startIntent adds NEW_TASK when the context is not an Activity, because starting an activity
 * from any other context requires it.
 */
package com.cydedex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqucn.util.LQLog;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

public class GlobalUtil {

    public static void shortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 打开系统的网络设置
     */
    public static void startSetNetwork(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startIntent(context, intent);
    }

    /**
     * 打开系统卸载界面
     */
    public static void startUninstallActivity(Context context, String packageName) {
        // Uses a package: URI and always adds NEW_TASK, so any context works.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 把 APK 交给系统安装程序
     */
    public static void startAppInstall(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A content URI from the FileProvider whose authority is the app package plus
        // .fileprovider; the file must lie under a path that provider exposes, or getUriForFile
        // throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static boolean isExternalMediaMounted() {
        // Mounted means the storage is present and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void startActivity(Context context, Class<?> cls) {
        startIntent(context, new Intent(context, cls));
    }

    /**
     * singleTop: 已在栈顶时不再新建
     */
    public static void startActivity(Context context, Class<?> cls, boolean singleTop) {
        Intent intent = new Intent(context, cls);
        if (singleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startIntent(context, intent);
    }

    /**
     * 以 root 身份执行命令（su -c），成功返回 true
     */
    public static boolean runRootCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Closing stdin gives su end of input right away.
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            StringBuilder out = new StringBuilder();
            byte[] buffer = new byte[1024];
            int n;
            // Stdout is read to the end before waitFor, so the command's whole output is
            // collected.
            while ((n = in.read(buffer)) != -1) {
                out.append(new String(buffer, 0, n));
            }
            in.close();
            // Success needs both exit code 0 and the text Success somewhere in stdout.
            return process.waitFor() == 0 && out.toString().contains("Success");
        } catch (Exception e) {
            // Any exception is logged with the command and reported as failure.
            LQLog.logE("root command failed: " + command, e);
            return false;
        }
    }

    private static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
