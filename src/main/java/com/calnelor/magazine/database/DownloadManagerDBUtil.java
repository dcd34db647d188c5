/*
 * Keeps a list of magazine ids in DOWNLOAD_MANAGER, each stamped with the time it was added. It is
 * used as a queue: selectFristDowanloadInfo yields the oldest entry and selectAllDowanloadInfo
 * lists them newest first. Each method first opens the database through the shared DatabaseHelper,
 * which stores the handle in DatabaseHelper.db, and then works on that static handle. insert
 * refuses empty ids and ids already present. The Uri-taking methods ignore the uri and pass the
 * caller's selection straight to the table.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerDBUtil {
    private static final String TAG = DownloadManagerDBUtil.class.getSimpleName();
    private static DownloadManagerDBUtil instance = null;
    private DatabaseHelper dbHelper;

    private DownloadManagerDBUtil(Context context) {
        dbHelper = DatabaseHelper.newInstance(context);
    }

    /**
     * Synchronized lazy singleton; the first context supplied is the one the helper keeps.
     */
    public static synchronized DownloadManagerDBUtil getInstance(Context context) {
        if (instance == null)
            instance = new DownloadManagerDBUtil(context);
        return instance;
    }

    /**
     * Returns false for an empty id, an id already stored, an insert that yields no row id, or an
     * SQLException; it returns true only when a new row was added. Being synchronized on the
     * singleton, two threads going through this method cannot both pass the existence check for
     * the same id.
     */
    public synchronized boolean insert(String downloadMagId) {
        dbHelper.WritableDatabase();
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(downloadMagId)) {
            // The transaction covers both the existence check and the insert, so the two happen as
            // one unit.
            DatabaseHelper.db.beginTransaction();
            try {
                if (!isExistId(downloadMagId) &&
                        DatabaseHelper.db.insert("DOWNLOAD_MANAGER", null,
                                createDownloadManagerContentValue(downloadMagId)) > 0) {
                    isSuccess = true;
                }
                // Marked successful even when the id already existed, since nothing was written
                // that would need undoing.
                DatabaseHelper.db.setTransactionSuccessful();
            } catch (SQLException e) {
                // The finally block still runs and ends the transaction without the success mark,
                // so a partial insert is rolled back.
                return false;
            } finally {
                DatabaseHelper.db.endTransaction();
            }
        }
        return isSuccess;
    }

    /**
     * description:查询所有下载杂志;
     */
    public List<String> selectAllDowanloadInfo() {
        // Returns null rather than an empty list when the table has no rows; rows whose id is
        // empty are skipped.
        dbHelper.ReadableDatabase();
        List<String> magIds = null;
        Cursor ca = DatabaseHelper.db.query("DOWNLOAD_MANAGER", null, null, null, null, null,
                "DOWNLOAD_TIME" + "  DESC");
        if (ca != null && ca.getCount() > 0) {
            magIds = new ArrayList<>();
            ca.moveToFirst();
            while (!ca.isAfterLast()) {
                String magid = ca.getString(ca.getColumnIndex("DOWNLOAD_MAG_ID"));
                if (!TextUtils.isEmpty(magid)) {
                    magIds.add(magid);
                }
                ca.moveToNext();
            }
        }
        if (ca != null && !ca.isClosed()) {
            ca.close();
        }
        return magIds;
    }

    /**
     * description:查询第一条下载杂志;
     */
    public String selectFristDowanloadInfo() {
        dbHelper.ReadableDatabase();
        String magId = null;
        // 按时间升序
        Cursor ca = DatabaseHelper.db.query("DOWNLOAD_MANAGER", null, null, null, null, null,
                "DOWNLOAD_TIME" + "  ASC", "1");
        if (ca != null && ca.getCount() > 0) {
            if (ca.moveToFirst()) {
                String magid = ca.getString(ca.getColumnIndex("DOWNLOAD_MAG_ID"));
                if (!TextUtils.isEmpty(magid)) {
                    magId = magid;
                }
            }
        }
        if (ca != null && !ca.isClosed()) {
            ca.close();
        }
        return magId;
    }

    public boolean delete(String downloadMagId) {
        dbHelper.WritableDatabase();
        if (!TextUtils.isEmpty(downloadMagId)) {
            // Removes every row with this id; it returns true if at least one row was deleted and
            // false for an empty id.
            int num = DatabaseHelper.db.delete("DOWNLOAD_MANAGER", "DOWNLOAD_MAG_ID"
                    + "=?",
                    new String[] { downloadMagId });

            if (num > 0) {
                return true;
            }
        }

        return false;

    }

    public boolean isExistId(String downloadMagId) {
        dbHelper.ReadableDatabase();
        boolean isExist = false;
        // An empty id counts as absent without running a query.
        if (!TextUtils.isEmpty(downloadMagId)) {
            Cursor c = null;
            try {
                c = DatabaseHelper.db.query("DOWNLOAD_MANAGER", null, "DOWNLOAD_MAG_ID"
                        + "=?",
                        new String[] { downloadMagId }, null, null, null);
                if (c != null && c.getCount() > 0) {
                    isExist = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return isExist;
    }

    /**
     * description:创建一个下载;
     */
    private ContentValues createDownloadManagerContentValue(
            String magId) {
        ContentValues values = new ContentValues();
        values.put("DOWNLOAD_MAG_ID", magId);
        // Millisecond timestamp that orders the queue for both select methods.
        values.put("DOWNLOAD_TIME", System.currentTimeMillis());
        return values;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryData(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        dbHelper.ReadableDatabase();
        return DatabaseHelper.db.query("DOWNLOAD_MANAGER", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    public int deleteData(Uri uri, String selection, String[] selectionArgs) {
        dbHelper.WritableDatabase();
        return DatabaseHelper.db.delete("DOWNLOAD_MANAGER", selection, selectionArgs);
    }

    public int updateData(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public Uri insertData(Uri uri, ContentValues values) {
        DatabaseHelper.db.insert("DOWNLOAD_MANAGER", null, values);
        return null;
    }
}
