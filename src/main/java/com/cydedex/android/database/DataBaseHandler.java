/*
 * Opens app_usage.db, creates its four tables on first use, and reads the app_name column back as
 * AppUsageDTO lists. Every column is TEXT. Both read methods read only app_name and fill the DTO's
 * package name and app name from that same value.
 */
package com.cydedex.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.android.ui.base.AppUsageDTO;

import java.util.ArrayList;

/**
 * 应用使用记录数据库 (AppInfoProvider 使用). 时间以 "MM/dd/yyyy HH:mm:ss" 文本保存, app_name 保存包名.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "app_usage.db";
    private static final int DATABASE_VERSION = 1;

    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE app_usage_info (app_name TEXT, start_time TEXT, end_time TEXT, duration TEXT,"
                + " bg_app_name TEXT, bg_start_time TEXT, bg_end_time TEXT, bg_duration TEXT, bg_runtimes TEXT)");
        db.execSQL("CREATE TABLE temp_info (app_name TEXT, bg_app_name TEXT)");
        db.execSQL("CREATE TABLE commonapp_info (app_name TEXT)");
        db.execSQL("CREATE TABLE toolapp_info (app_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all four tables and recreates them empty, so stored usage rows
        // are lost.
        db.execSQL("DROP TABLE IF EXISTS app_usage_info");
        db.execSQL("DROP TABLE IF EXISTS temp_info");
        db.execSQL("DROP TABLE IF EXISTS commonapp_info");
        db.execSQL("DROP TABLE IF EXISTS toolapp_info");
        onCreate(db);
    }

    /** app_usage_info 中的使用记录 */
    public ArrayList<AppUsageDTO> getAppUsageDtl(String orderBy) {
        ArrayList<AppUsageDTO> list = new ArrayList<AppUsageDTO>();
        SQLiteDatabase db = getReadableDatabase();
        // orderBy becomes the ORDER BY clause, and null leaves the order to SQLite. There is no
        // DISTINCT, so repeated app_name rows give repeated DTOs.
        Cursor cursor = db.query("app_usage_info", new String[] {"app_name"}, null, null, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                AppUsageDTO dto = new AppUsageDTO();
                dto.setPackageName(cursor.getString(0));
                dto.setApp_name(cursor.getString(0));
                list.add(dto);
            }
        } finally {
            // Closed in finally so the cursor is released even if building a DTO throws; the
            // database itself stays open in the helper.
            cursor.close();
        }
        return list;
    }

    /** commonapp_info / toolapp_info 中保存的应用 */
    public ArrayList<AppUsageDTO> getLimitedAppUsageDtl(String table, String orderBy) {
        ArrayList<AppUsageDTO> list = new ArrayList<AppUsageDTO>();
        SQLiteDatabase db = getReadableDatabase();
        // table is used as the table name as given, so it has to name an existing table such as
        // commonapp_info or toolapp_info, or the query throws.
        Cursor cursor = db.query(table, new String[] {"app_name"}, null, null, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                AppUsageDTO dto = new AppUsageDTO();
                dto.setPackageName(cursor.getString(0));
                dto.setApp_name(cursor.getString(0));
                list.add(dto);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
