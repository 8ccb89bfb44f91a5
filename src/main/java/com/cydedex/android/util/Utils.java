/*
 * Keeps one instance per application context around a private SharedPreferences file for UI flags.
 * It also offers helpers for the elapsed time between formatted timestamps, internal storage size
 * and free space, and checks on files in the MarketConstants.PATH_ROOT download directory.
 */
package com.cydedex.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.cydedex.android.MarketConstants;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 杂项: 界面用的本地标记 (与 Settings 分开存放), 存储空间, 下载目录中的安装包
 */
public class Utils {

    // 与 Settings 的文件不同, 所以这里的 "autoupdate" (自动更新提示已关闭) 不会和自动更新开关冲突
    private static final String PREFS_NAME = "market_utils";

    private static Utils sInstance;

    private Context mContext;
    private SharedPreferences mPrefs;

    private Utils(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Utils getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Keyed to the application context: a different one replaces the instance, so the prefs
        // handle belongs to the current application.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Utils(appContext);
        }
        return sInstance;
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void save(String key, boolean value) {
        // apply writes to disk asynchronously, but the in-memory value is visible to getBoolean at
        // once.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * 两个 "MM/dd/yyyy HH:mm:ss" 时间之间的秒数; 无法解析 (如开始时间为空) 时为 "0"
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeDiff(String start, String end) {
        // A new formatter is made on each call, because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        try {
            Date startDate = format.parse(start);
            Date endDate = format.parse(end);
            // The millisecond difference is truncated to seconds: 90 000 ms gives "90", and an end
            // 1.5 s before the start gives "-1".
            return String.valueOf((endDate.getTime() - startDate.getTime()) / 1000);
        } catch (ParseException e) {
            return "0";
        }
    }

    /** 内部存储总空间 (字节) */
    public long getMemoryAll() {
        // StatFs of the data partition, where app-private files live.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getTotalBytes();
    }

    /** 内部存储可用空间 (字节) */
    public long getMemoryAvailable() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /** 下载目录中是否有该文件 */
    public boolean FindAllapkFile(String fileName) {
        return new File(MarketConstants.PATH_ROOT, fileName).exists();
    }

    /** 下载目录中的该文件是否是可以解析的安装包 */
    public boolean isApkCanInstall(Context context, String fileName) {
        File file = new File(MarketConstants.PATH_ROOT, fileName);
        // getPackageArchiveInfo yields null when the file is missing or is not a readable package.
        return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) != null;
    }
}
