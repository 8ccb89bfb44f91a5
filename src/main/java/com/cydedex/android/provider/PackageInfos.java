/*
 * Reads, creates, updates and deletes one row per package in the package provider's table, and
 * maps that row to an object holding the app name, state, linked download id and URI, and version
 * name. Callers load a record with getPackageInfo or createNew, change fields through the setters,
 * and persist them with commitChange; nothing is written until that call. resetState and
 * deleteDownload use the download manager and the system package manager to either return a record
 * to INSTALLED or remove it entirely.
 */
package com.cydedex.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.cydedex.android.download.DownloadManager;

/**
 * 一个应用的状态记录：状态、关联的下载、下载地址
 */
public class PackageInfos {

    /**
     * Every query, update and delete targets rows by package name, which the table keeps unique,
     * so at most one row matches.
     */
    private static final String SELECTION_PACKAGE = PackageProvider.COLUMN_PACKAGE_NAME + " = ?";

    private String mPackageName;
    private String mAppName;
    private PackageState mState;
    /**
     * The value -1 means no linked download, matching the column's default; getDownloadState and
     * deleteDownload test for a negative id.
     */
    private long mDownloadId = -1;
    private String mDownloadUri;
    private String mVersionName;

    private PackageInfos(String packageName, String appName) {
        mPackageName = packageName;
        mAppName = appName;
    }

    /**
     * Returns null when the resolver yields no cursor or when no row exists; the finally block
     * closes the cursor in every case where one was returned.
     */
    public static PackageInfos getPackageInfo(ContentResolver resolver, String packageName) {
        Cursor c = resolver.query(PackageProvider.CONTENT_URI, null, SELECTION_PACKAGE, new String[]{packageName},
                null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PackageInfos pi = new PackageInfos(packageName,
                    c.getString(c.getColumnIndexOrThrow(PackageProvider.COLUMN_APP_NAME)));
            String state = c.getString(c.getColumnIndexOrThrow(PackageProvider.COLUMN_STATE));
            // The state is stored as the enum constant's name, so renaming a PackageState constant
            // makes valueOf throw IllegalArgumentException for rows written earlier.
            pi.mState = state == null ? null : PackageState.valueOf(state);
            pi.mDownloadId = c.getLong(c.getColumnIndexOrThrow(PackageProvider.COLUMN_DOWNLOAD_ID));
            pi.mDownloadUri = c.getString(c.getColumnIndexOrThrow(PackageProvider.COLUMN_DOWNLOAD_URI));
            pi.mVersionName = c.getString(c.getColumnIndexOrThrow(PackageProvider.COLUMN_VERSION_NAME));
            return pi;
        } finally {
            c.close();
        }
    }

    /**
     * 新建一条记录；该包已有记录时返回已有的记录
     */
    public static PackageInfos createNew(ContentResolver resolver, String packageName, String appName) {
        ContentValues values = new ContentValues();
        values.put(PackageProvider.COLUMN_PACKAGE_NAME, packageName);
        values.put(PackageProvider.COLUMN_APP_NAME, appName);
        // The provider inserts with conflict-ignore, so an existing row for this package makes
        // insert return null, and the stored record is returned instead of a fresh one, keeping
        // its stored app name.
        if (resolver.insert(PackageProvider.CONTENT_URI, values) == null) {
            return getPackageInfo(resolver, packageName);
        }
        // A fresh row has no state and download id -1, which matches both the column default and
        // this object's initial fields.
        return new PackageInfos(packageName, appName);
    }

    public static PackageState getPackageState(Context context, String packageName) {
        PackageInfos pi = getPackageInfo(context.getContentResolver(), packageName);
        return pi == null ? null : pi.mState;
    }

    public static void delete(ContentResolver resolver, String packageName) {
        resolver.delete(PackageProvider.CONTENT_URI, SELECTION_PACKAGE, new String[]{packageName});
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // The system package manager throws NameNotFoundException for a package that is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void commitChange(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(PackageProvider.COLUMN_APP_NAME, mAppName);
        // A null state clears the column, so the row reads back with no state.
        values.put(PackageProvider.COLUMN_STATE, mState == null ? null : mState.name());
        values.put(PackageProvider.COLUMN_DOWNLOAD_ID, mDownloadId);
        values.put(PackageProvider.COLUMN_DOWNLOAD_URI, mDownloadUri);
        values.put(PackageProvider.COLUMN_VERSION_NAME, mVersionName);
        // This only updates an existing row; if the row was deleted, for example by resetState,
        // nothing is stored.
        resolver.update(PackageProvider.CONTENT_URI, values, SELECTION_PACKAGE, new String[]{mPackageName});
    }

    /**
     * 关联下载的状态（DownloadManager.STATUS_*），没有下载时为 0
     */
    public int getDownloadState(Context context) {
        if (mDownloadId < 0) {
            return 0;
        }
        return DownloadManager.getInstance(context).getStatus(mDownloadId);
    }

    /**
     * 删除关联的下载及其文件，并重置状态
     */
    public void deleteDownload(Context context) {
        // The download is removed only when an id is linked; resetState then clears the id and URI
        // either way.
        if (mDownloadId >= 0) {
            DownloadManager.getInstance(context).remove(mDownloadId);
        }
        resetState(context);
    }

    /**
     * 已安装的应用回到 INSTALLED，否则删除这条记录
     */
    public void resetState(Context context) {
        mDownloadId = -1;
        mDownloadUri = null;
        // Example: if a download for an app that is already installed is cancelled, the row stays
        // with state INSTALLED. For an app that is not installed, the row is deleted and this
        // object's state becomes null, so a later commitChange on it writes nothing.
        if (isInstalled(context, mPackageName)) {
            mState = PackageState.INSTALLED;
            commitChange(context.getContentResolver());
        } else {
            mState = null;
            delete(context.getContentResolver(), mPackageName);
        }
    }

    public PackageState getState() {
        return mState;
    }

    public void setState(PackageState state) {
        mState = state;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public String getDownloadUri() {
        return mDownloadUri;
    }

    public void setDownloadUri(String downloadUri) {
        mDownloadUri = downloadUri;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }
}
