/*
 * Stores market data in market.db across four tables: ignored updates, patches, the auto-update
 * list and search history. Each instance takes the one static OpenHelper, which is created lazily
 * under the class lock and rebuilt only when the application context changes, so all instances
 * share one helper. Reads build model objects row by row from cursors closed in finally blocks,
 * and most writes use CONFLICT_REPLACE so that a primary or unique key keeps one row, the newest.
 */
package com.cydedex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.SearchHistory;
import android.liqucn.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 市场数据库: 忽略的更新, 增量更新包, 自动更新列表, 搜索历史.
 * 调用方每次都 new 一个, 底下共用同一个 SQLiteOpenHelper.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "market.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_IGNORE_UPDATE = "ignore_update";
    private static final String TABLE_PATCH = "patch";
    private static final String TABLE_AUTO_UPDATE = "auto_update";
    private static final String TABLE_SEARCH_HISTORY = "search_history";

    /**
     * The shared helper and the application context it was built with; both change only inside the
     * synchronized block of the constructor.
     */
    private static OpenHelper sOpenHelper;
    private static Context sContext;

    private SQLiteOpenHelper mOpenHelper;

    public DatabaseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (DatabaseHelper.class) {
            // Compares by identity: a different application context builds a new helper, while
            // instances made earlier keep the old one in mOpenHelper.
            if (sOpenHelper == null || sContext != appContext) {
                sOpenHelper = new OpenHelper(appContext);
                sContext = appContext;
            }
            mOpenHelper = sOpenHelper;
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // package_name is the primary key in three tables, and that is what lets
            // CONFLICT_REPLACE keep one row per package.
            db.execSQL("CREATE TABLE " + TABLE_IGNORE_UPDATE + " (package_name TEXT PRIMARY KEY,"
                    + " version_code INTEGER, version_name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_PATCH + " (package_name TEXT PRIMARY KEY, version_code INTEGER,"
                    + " down_url TEXT, size INTEGER, new_size INTEGER, md5 TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_AUTO_UPDATE + " (package_name TEXT PRIMARY KEY, version_code INTEGER)");
            // text is UNIQUE, so a repeated search conflicts on text, while _id keeps rising with
            // AUTOINCREMENT and breaks ties between equal times.
            db.execSQL("CREATE TABLE " + TABLE_SEARCH_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " text TEXT UNIQUE, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops all four tables and rebuilds them, losing the stored rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IGNORE_UPDATE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATCH);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTO_UPDATE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
            onCreate(db);
        }
    }

    // ---------------------------------------------------------------- 忽略的更新

    /**
     * 忽略的更新, 以包名为键. 不传包名时返回全部.
     */
    public Map<String, IgnoreUpdate> getIgnoreUpdateMap(String... packageNames) {
        Map<String, IgnoreUpdate> map = new HashMap<String, IgnoreUpdate>();
        String selection = null;
        // Builds one placeholder per name; three names give "package_name IN (?,?,?)", bound to
        // those three values.
        if (packageNames != null && packageNames.length > 0) {
            StringBuilder builder = new StringBuilder("package_name IN (");
            for (int i = 0; i < packageNames.length; i++) {
                builder.append(i == 0 ? "?" : ",?");
            }
            builder.append(")");
            selection = builder.toString();
        } else {
            // An empty array becomes null so that no arguments are bound next to the null
            // selection, which returns every row.
            packageNames = null;
        }
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_IGNORE_UPDATE,
                new String[] {"package_name", "version_code", "version_name"}, selection, packageNames,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                IgnoreUpdate ignore = new IgnoreUpdate();
                ignore.mPackageName = cursor.getString(0);
                ignore.mVersionCode = cursor.getInt(1);
                ignore.mVersionName = cursor.getString(2);
                // package_name is unique in the table, so each key is put once.
                map.put(ignore.mPackageName, ignore);
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /** 忽略某个应用的这个版本 (同一包名只保留一条) */
    public void addToIgnore(IgnoreUpdate ignore) {
        ContentValues values = new ContentValues();
        values.put("package_name", ignore.mPackageName);
        values.put("version_code", ignore.mVersionCode);
        values.put("version_name", ignore.mVersionName);
        // CONFLICT_REPLACE deletes an existing row with the same package_name and inserts this
        // one, so a newer ignored version overwrites the older.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_IGNORE_UPDATE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFromIgnore(String packageName) {
        // Deleting a package that is not in the table changes nothing.
        mOpenHelper.getWritableDatabase().delete(TABLE_IGNORE_UPDATE, "package_name=?",
                new String[] {packageName});
    }

    // ---------------------------------------------------------------- 增量更新包

    /**
     * 保存服务器返回的增量更新包. 这个列表对应当前全部的更新, 所以先清掉旧的.
     */
    public void addToPatach(List<Patch> patches) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The clear and the inserts form one transaction: if anything throws before
        // setTransactionSuccessful, for example a null list, endTransaction rolls back and the old
        // patches stay.
        db.beginTransaction();
        try {
            db.delete(TABLE_PATCH, null, null);
            for (Patch patch : patches) {
                ContentValues values = new ContentValues();
                values.put("package_name", patch.mPackageName);
                values.put("version_code", patch.mVersionCode);
                values.put("down_url", patch.mDownUrl);
                values.put("size", patch.mSize);
                values.put("new_size", patch.mNewSize);
                values.put("md5", patch.mMd5);
                // Two patches with the same package_name leave only the last one, since REPLACE
                // overwrites the earlier row.
                db.insertWithOnConflict(TABLE_PATCH, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Patch> getPatchList() {
        List<Patch> list = new ArrayList<Patch>();
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_PATCH,
                new String[] {"package_name", "version_code", "down_url", "size", "new_size", "md5"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Patch patch = new Patch();
                patch.mPackageName = cursor.getString(0);
                patch.mVersionCode = cursor.getInt(1);
                patch.mDownUrl = cursor.getString(2);
                patch.mSize = cursor.getLong(3);
                patch.mNewSize = cursor.getLong(4);
                patch.mMd5 = cursor.getString(5);
                // The text forms of both sizes come from FileUtil.formatFileSize applied to the
                // stored size values.
                patch.mSizeText = FileUtil.formatFileSize(patch.mSize);
                patch.mNewSizeText = FileUtil.formatFileSize(patch.mNewSize);
                list.add(patch);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 应用已更新后, 它的增量包不再有用 */
    public void removePatch(String packageName) {
        mOpenHelper.getWritableDatabase().delete(TABLE_PATCH, "package_name=?", new String[] {packageName});
    }

    // ---------------------------------------------------------------- 自动更新

    /** 自动更新列表: 每行一个包名与版本号 */
    public List<IgnoreUpdate> getAllAutoUpdate() {
        List<IgnoreUpdate> list = new ArrayList<IgnoreUpdate>();
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_AUTO_UPDATE,
                new String[] {"package_name", "version_code"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // IgnoreUpdate serves as a holder here; mVersionName stays unset because the table
                // has no such column.
                IgnoreUpdate item = new IgnoreUpdate();
                item.mPackageName = cursor.getString(0);
                item.mVersionCode = cursor.getInt(1);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void addToAutoUpdate(String packageName, int versionCode) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("version_code", versionCode);
        // Replaces the package's existing row, so the list holds one version code per package.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_AUTO_UPDATE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------- 搜索历史

    /** 最近的搜索, 最新的在前 */
    public ArrayList<SearchHistory> getSearchHistoryList(int limit) {
        ArrayList<SearchHistory> list = new ArrayList<SearchHistory>();
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE_SEARCH_HISTORY,
                new String[] {"_id", "text", "time"}, null, null, null, null, "time DESC, _id DESC",
                String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                SearchHistory history = new SearchHistory();
                history.mId = cursor.getLong(0);
                history.mText = cursor.getString(1);
                history.mTime = cursor.getLong(2);
                list.add(history);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 同样的文字只保留一条, 再次搜索时移到最前 */
    public void addToSearchHistory(SearchHistory history) {
        ContentValues values = new ContentValues();
        values.put("text", history.mText);
        // A time of 0 or below is replaced by the current time in milliseconds, so a history built
        // without a time is stamped now.
        values.put("time", history.mTime > 0 ? history.mTime : System.currentTimeMillis());
        // For a repeated text, REPLACE deletes the old row and inserts a new one with a new,
        // larger _id and this time, and that is how it moves to the front; the caller's mId is not
        // used.
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_SEARCH_HISTORY, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeAllFromSearchHistory() {
        // A null where clause deletes every search history row; the AUTOINCREMENT counter is kept,
        // so later _id values continue from where they were.
        mOpenHelper.getWritableDatabase().delete(TABLE_SEARCH_HISTORY, null, null);
    }
}
