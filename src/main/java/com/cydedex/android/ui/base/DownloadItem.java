/*
 * Turns one row of a download manager cursor into a list item by copying every column by name. It
 * also works out the finished flag and progress percent that the download list uses for sections,
 * buttons and the progress bar.
 */
package com.cydedex.android.ui.base;

import android.database.Cursor;
import android.liqu.market.model.IItem;

import com.cydedex.android.download.DownloadManager;

/**
 * 下载管理列表的一行，取自 DownloadManager 的一条记录
 */
public class DownloadItem implements IItem {

    private static final long serialVersionUID = 1L;

    public long mId;
    public int mStatus;
    public int mType;
    public long mTotalBytes;
    public long mCurrentBytes;
    public String mTitle;
    public String mPackageName;
    public String mLocalFile;
    public String mIconUrl;
    public String mVersionName;

    /**
     * Columns are looked up with getColumnIndexOrThrow, so a cursor missing any of them throws.
     * The cursor is read at its current position and is not moved or closed.
     */
    public static DownloadItem fromCursor(Cursor c) {
        DownloadItem item = new DownloadItem();
        item.mId = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        item.mStatus = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        item.mType = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TYPE));
        item.mTotalBytes = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_BYTES));
        item.mCurrentBytes = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_CURRENT_BYTES));
        item.mTitle = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
        item.mPackageName = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_PACKAGE_NAME));
        item.mLocalFile = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILE));
        item.mIconUrl = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ICON_URL));
        item.mVersionName = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_VERSION_NAME));
        return item;
    }

    /**
     * Only the successful status counts, so failed downloads are not finished.
     */
    public boolean isFinished() {
        return mStatus == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** 0-100; 总大小未知时为 0 */
    public int getPercent() {
        // The long multiply happens before dividing, so large byte counts do not overflow, and the
        // result truncates. E.g. 300 of 1200 bytes gives 30000 / 1200 = 25.
        return mTotalBytes > 0 ? (int) (mCurrentBytes * 100 / mTotalBytes) : 0;
    }
}
