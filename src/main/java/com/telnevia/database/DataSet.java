package com.telnevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The video download records, and the one database that also holds the audio (AudioDataSet) and
 * koo96 (OwnDataSet) records. Each table's columns are named as its bean's properties.
 */
public class DataSet {
    private static SQLiteDatabase db;

    /** Opens the database; the Application class calls it before any screen starts. */
    public static void init(Context context) {
        db = new SQLiteOpenHelper(context, "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE video (videoId INTEGER UNIQUE, videoName TEXT, parentName TEXT,"
                        + " courseName TEXT, courseImageUrl TEXT, filePath TEXT, progress INTEGER,"
                        + " progressText TEXT, status INTEGER)");
                d.execSQL("CREATE TABLE audio (url TEXT UNIQUE, audioName TEXT, parentName TEXT,"
                        + " courseName TEXT, videoImageUrl TEXT, teacherName TEXT, playcount INTEGER,"
                        + " overallprogress TEXT, erreo TEXT, status INTEGER)");
                d.execSQL("CREATE TABLE own (videoId INTEGER UNIQUE, url TEXT, name TEXT, parentName TEXT,"
                        + " courseName TEXT, videoImageUrl TEXT, teacherName TEXT, playcount INTEGER,"
                        + " fileType TEXT, parentId INTEGER, overallprogress TEXT, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static List<DownloadInfo> getDownloadInfos() {
        return query("video", DownloadInfo.class);
    }

    public static void removeDownloadInfo(String title) {
        delete("video", "videoId", title);
    }

    /** Saves the record under its video id (the title), adding it when it is not stored yet. */
    public static void updateDownloadInfo(DownloadInfo info, String title) {
        save("video", "videoId", info, title);
    }

    /** Every row of a table, in the order they were added. */
    public static <T> List<T> query(String table, Class<T> type) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.query(table, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            list.add(row.toJavaObject(type));
        }
        cursor.close();
        return list;
    }

    public static void save(String table, String keyColumn, Object bean, String key) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> field : ((JSONObject) JSON.toJSON(bean)).entrySet()) {
            values.put(field.getKey(), field.getValue() == null ? null : field.getValue().toString());
        }
        if (db.update(table, values, keyColumn + "=?", new String[]{key}) == 0) {
            db.insert(table, null, values);
        }
    }

    public static void delete(String table, String keyColumn, String key) {
        db.delete(table, keyColumn + "=?", new String[]{key});
    }
}
