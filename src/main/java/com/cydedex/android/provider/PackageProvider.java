/*
 * Content provider over a single SQLite table of per-package records, each with a unique, non-null
 * package name. Every operation ignores the URI and acts on the whole table through the caller's
 * selection. Each insert, delete or update that changes a row posts a change notification for
 * CONTENT_URI on the main thread, which re-triggers cursors returned by query.
 */
package com.cydedex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * 保存每个应用的状态（PackageInfos），一行一个包名
 */
public class PackageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.cydedex.android.provider.packages";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/packages");

    static final String TABLE = "packages";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_PACKAGE_NAME = "package_name";
    static final String COLUMN_APP_NAME = "app_name";
    static final String COLUMN_STATE = "state";
    static final String COLUMN_DOWNLOAD_ID = "download_id";
    static final String COLUMN_DOWNLOAD_URI = "download_uri";
    static final String COLUMN_VERSION_NAME = "version_name";

    private DbHelper mDbHelper;
    /**
     * Bound to the main looper, so observers are notified on the main thread no matter which
     * thread wrote.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Registering the cursor on CONTENT_URI lets it see notifications for a change to any row.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.cydedex.package";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_IGNORE makes a duplicate package name, or another constraint violation, return
        // -1 instead of throwing; that result is reported as a null URI.
        long id = mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0) {
            return null;
        }
        notifyChange();
        // Example: a new row with id 7 yields CONTENT_URI with "/7" appended.
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Deletes and updates that touch zero rows send no notification.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * 在主线程通知观察者
     */
    private void notifyChange() {
        // Posting rather than notifying directly means observers hear of the change only after the
        // write call has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            }
        });
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "packages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // download_id defaults to -1, the value PackageInfos uses for no download.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PACKAGE_NAME + " TEXT UNIQUE NOT NULL, " + COLUMN_APP_NAME + " TEXT, "
                    + COLUMN_STATE + " TEXT, " + COLUMN_DOWNLOAD_ID + " INTEGER DEFAULT -1, "
                    + COLUMN_DOWNLOAD_URI + " TEXT, " + COLUMN_VERSION_NAME + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any change of schema version drops every stored record instead of migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
