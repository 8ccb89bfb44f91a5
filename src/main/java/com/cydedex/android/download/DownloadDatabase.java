/*
 * Holds the private SQLite table of download records that DownloadManager reads and writes, with
 * column names taken from DownloadManager's constants so the schema and its queries share one set
 * of names.
 */
package com.cydedex.android.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载表（应用私有）
 */
class DownloadDatabase extends SQLiteOpenHelper {

    static final String TABLE = "downloads";

    DownloadDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A total_bytes of -1 means the size is not yet known, a row shows in the downloads UI
        // unless visible is 0, and type 0 is TYPE_APK.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + DownloadManager.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DownloadManager.COLUMN_URI + " TEXT, "
                + DownloadManager.COLUMN_STATUS + " INTEGER, "
                + DownloadManager.COLUMN_VISIBLE + " INTEGER DEFAULT 1, "
                + DownloadManager.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                + DownloadManager.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                + DownloadManager.COLUMN_LOCAL_FILE + " TEXT, "
                + DownloadManager.COLUMN_TITLE + " TEXT, "
                + DownloadManager.COLUMN_PACKAGE_NAME + " TEXT, "
                + DownloadManager.COLUMN_ICON_URL + " TEXT, "
                + DownloadManager.COLUMN_VERSION_NAME + " TEXT, "
                + DownloadManager.COLUMN_TYPE + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every download record and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
