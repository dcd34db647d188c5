/*
 * Wraps reads and writes of the TABLE_MAG table of magazine rows behind one process-wide instance,
 * keyed by MAG_ID and grouped by MAG_CUSTOME_ID. Methods that touch the table first call
 * ReadableDatabase or WritableDatabase on the helper and then work through the static
 * DatabaseHelper.db handle, so all callers share that one handle. Three columns drive most
 * queries: MAG_HIDE, where 1 marks a visible row and 0 a hidden one; MAG_CLICK_STATE, where -1
 * marks a row that fakeDelete has removed; and MAG_CREATE_TIME, which orders lists newest first
 * and is refreshed from CreateTimeUtil when a row is inserted or listed again. Batch and
 * content-provider style writes also post change notices on URIs under
 * DownloadContentProvider.MAGAZINE_CONTENT_URI so that observing screens can reload.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;

import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.download.DownloadContentProvider;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.utils.CreateTimeUtil;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one helper and the Context it was built with; because getInstance caches a single object,
 * all state below is shared across the process.
 */
public class MagazineDBUtil {

    private static final String TAG = "MagazineDB";
    /**
     * Created lazily by getInstance and never replaced, so the Context passed on the first call is
     * the one used for ContentResolver notices and CreateTimeUtil for the life of the process.
     */
    private static MagazineDBUtil instance = null;
    private DatabaseHelper dbHelper;
    private Context mContext;

    /**
     * Set to true by the batch insert whenever it adds a row that was not already stored; nothing
     * in this class sets it back to false, so once true it stays true for the singleton's
     * lifetime.
     */
    private boolean isInsertNewData = false;

    /**
     * Private so that getInstance is the only way in; asks for a writable database up front,
     * before any query runs.
     */
    private MagazineDBUtil(Context context) {
        dbHelper = DatabaseHelper.newInstance(context);
        dbHelper.WritableDatabase();
        mContext = context;
    }

    public boolean isInsertNewData() {
        return this.isInsertNewData;
    }

    /**
     * Synchronized so two threads racing on first use cannot build two instances; later calls
     * return the cached object and ignore their context argument.
     */
    public static synchronized MagazineDBUtil getInstance(Context context) {
        if (instance == null) {
            instance = new MagazineDBUtil(context);
        }
        return instance;
    }

    /**
     * Answers whether any row has this MAG_ID by counting matches of a parameterised query; a null
     * cursor counts as absent. The finally block closes the cursor on both the early return and
     * the normal path. Many writers below call this first and quietly skip ids it reports missing.
     */
    public boolean isExistMag(String magId) {
        dbHelper.ReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor == null) {
                return false;
            }
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 批量插入
     *
     * @param maglist
     */
    public synchronized boolean insert(List<MagInfo> maglist, String customerId) {
        // Batch insert for one customer. A null or empty list returns false before anything is
        // touched. Otherwise every stored row of this customer is hidden first, then each listed
        // magazine is either inserted as a new visible row or shown again with a fresh create
        // time, so the only rows of this customer left visible are ones named in the list.
        if ((maglist == null) || (maglist.size() < 1)) {
            return false;
        }
        // Runs before the batch transaction begins and commits on its own, so a SQLException later
        // in the loop rolls back the inserts but leaves this customer's rows hidden.
        updateAllMagHideState(false, customerId);
        dbHelper.WritableDatabase();
        DatabaseHelper.db.beginTransaction();
        try {

            // Observers hear that a batch has started before any row changes; the matching finish
            // notice is posted from the finally block, so it fires on success and on failure
            // alike.
            Uri magazine_start_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.INSERT_START_URI);
            mContext.getContentResolver().notifyChange(magazine_start_act, null);

            int count = maglist.size();
            if (count > 0) {
                // Walks the list from its last entry to its first, so the first entry is the last
                // to receive a create time from CreateTimeUtil; with entries A, B, C the calls go
                // C, B, A.
                for (int i = count - 1; i > -1; i--) {
                    MagInfo mag = maglist.get(i);
                    // The customer id is written into the caller's MagInfo objects as a side
                    // effect, and new rows take it from there through createMagazineContentValue.
                    mag.setCustomerId(customerId);
                    if (!isExistMag(mag.getId())) {
                        DatabaseHelper.db.insert("TABLE_MAG", null,
                                createMagazineContentValue(mag));
                        this.isInsertNewData = true;
                    } else {
                        //已存在的杂志重新显示，并更新产生时间
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MagFiledName.MAG_HIDE, 1);
                        contentValues.put(MagFiledName.MAG_CREATE_TIME, CreateTimeUtil.getAppCreateTimeAndAdd(mContext));
                        // Matches only on MAG_ID, so an existing row keeps whatever MAG_CUSTOME_ID
                        // it already had.
                        DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{mag.getId()});
                    }
                }
            }

            // Reached only when every insert and update in the loop finished without throwing;
            // marking success here is what lets endTransaction commit.
            DatabaseHelper.db.setTransactionSuccessful();
            return true;

        } catch (SQLException sqle) {
            YokaLog.e(TAG, "DB Error in maglist transaction" + sqle.toString());
            return false;
        } finally {

            Uri magazine_finish_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.INSERT_FINISH_URI);
            mContext.getContentResolver().notifyChange(magazine_finish_act, null);
            DatabaseHelper.db.endTransaction();

        }
    }

    /**
     * Single insert for one magazine: a new id gets a full row from createMagazineContentValue,
     * while an existing id only has MAG_HIDE set to 1 and keeps its create time. A null argument
     * returns false. Unlike the batch insert, it posts no notices and leaves isInsertNewData
     * alone.
     */
    public synchronized boolean insert(MagInfo magInfo) {
        boolean resultVlue = false;
        dbHelper.WritableDatabase();
        if (magInfo != null) {
            DatabaseHelper.db.beginTransaction();
            try {
                if (!isExistMag(magInfo.getId())) {
                    DatabaseHelper.db.insert("TABLE_MAG", null,
                            createMagazineContentValue(magInfo));
                } else {
                    updateMagHideVisiable(magInfo);
                }
                DatabaseHelper.db.setTransactionSuccessful();
                resultVlue = true;
            } catch (SQLException sqle) {
                YokaLog.e(TAG, "DB Error in transaction" + sqle.toString());
                resultVlue = false;
            } finally {
                DatabaseHelper.db.endTransaction();
            }

        }
        return resultVlue;
    }


    /**
     * 将杂志设置为显示状态
     *
     * @param magInfo
     * @return
     */
    public boolean updateMagHideVisiable(MagInfo magInfo) {
        // Sets MAG_HIDE to 1 on the row with this id. The true result reports only that the
        // argument and its id were non-null; the number of rows updated is not consulted.
        if (magInfo == null || magInfo.getId() == null) {
            return false;
        }
        YokaLog.i(TAG, "update old manzine hide=1 magid=" + magInfo.getId() + "name==" + magInfo.getTitle());
        dbHelper.WritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MagFiledName.MAG_HIDE, 1);
        DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
        return true;
    }

    /**
     * 更新杂志的产生时间
     *
     * @param magInfo
     * @return
     */
    public boolean updateMagCreateTime(MagInfo magInfo) {
        // Replaces the row's create time with the next value from CreateTimeUtil, which changes
        // where the row sorts in every MAG_CREATE_TIME DESC list below. As with
        // updateMagHideVisiable, true means only that the id was non-null.
        if (magInfo == null || magInfo.getId() == null) {
            return false;
        }
        YokaLog.i(TAG, "update old manzine create time magid=" + magInfo.getId() + "name==" + magInfo.getTitle());
        dbHelper.WritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MagFiledName.MAG_CREATE_TIME, CreateTimeUtil.getAppCreateTimeAndAdd(mContext));
        DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
        return true;
    }

    /**
     * 查询杂志的产生时间
     *
     * @param magId
     * @return
     */
    public long queryMagCreateTime(String magId) {
        // Returns the stored create time, or -1 when no row has this id; insertMagazineInOld tests
        // for that -1 explicitly.
        dbHelper.ReadableDatabase();
        long createTime = -1;
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagFiledName.MAG_ID + "=?", new String[]{magId},
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            createTime = cursor.getLong(cursor.getColumnIndex(MagFiledName.MAG_CREATE_TIME));
            cursor.close();

        }
        return createTime;
    }


    /**
     * Maps each MagInfo field the table stores to its column for a fresh row. The create time
     * comes from CreateTimeUtil at this moment, and MAG_HIDE is forced to 1 so a newly inserted
     * magazine starts visible; MAG_READ_STATE and the four media columns are left unset.
     */
    private ContentValues createMagazineContentValue(MagInfo mag) {
        YokaLog.i(TAG, "add new manzine magid=" + mag.getId() + "name==" + mag.getTitle());
        ContentValues values = new ContentValues();
        values.put(MagFiledName.MAG_ID, mag.getId());
        values.put(MagFiledName.MAG_TITLE, mag.getTitle());
        values.put(MagFiledName.MAG_VERSION, mag.getMagVersion());
        values.put(MagFiledName.MAG_CATEGORY, mag.getCategory());
        values.put(MagFiledName.MAG_COVER_IMG_ID, mag.getCoverImId());
        values.put(MagFiledName.MAG_CONTENT, mag.getContent());
        values.put(MagFiledName.MAG_NUM_PAGES, mag.getNumPage());
        values.put(MagFiledName.MAG_CONTENTS_IMG_ID, mag.getContentImId());
        values.put(MagFiledName.MAG_CLICK_STATE, mag.getClickState());
        values.put(MagFiledName.MAG_PAGES_COUNT, mag.getPagesCount());
        values.put(MagFiledName.MAG_CREATE_TIME, CreateTimeUtil.getAppCreateTimeAndAdd(mContext));
        values.put(MagFiledName.MAG_HIDE, 1);
        values.put(MagFiledName.MAG_CUSTOME_ID, mag.getCustomerId());
        return values;

    }


    /**
     * Stores the string in MAG_MEDIA_HOT_POINT_DATA of an existing row. It logs and returns false
     * when data is null, empty or only whitespace (StringUtils.isNotBlank is false for all three),
     * or when the magazine, its id or its row is missing. getWebData reads this column back.
     */
    public boolean insertHotPointData(MagInfo magInfo, String data) {
        boolean resultValue = true;
        if (data == null || !StringUtils.isNotBlank(data)
                || magInfo == null || magInfo.getId() == null || !isExistMag(magInfo.getId())) {
            resultValue = false;
            YokaLog.e(TAG, "添加杂志的热点信息失败");
        } else {
            dbHelper.WritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_MEDIA_HOT_POINT_DATA, data);
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        }
        return resultValue;
    }

    /**
     * Same checks and flow as insertHotPointData, but writes MAG_MEDIA_TEL_DATA; getTelData reads
     * it back.
     */
    public boolean insertTelData(MagInfo magInfo, String data) {
        boolean resultValue = true;
        if (data == null || !StringUtils.isNotBlank(data)
                || magInfo == null || magInfo.getId() == null || !isExistMag(magInfo.getId())) {
            resultValue = false;
            YokaLog.e(TAG, "添加杂志页面电话信息失败");
        } else {
            dbHelper.WritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_MEDIA_TEL_DATA, data);
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        }
        return resultValue;
    }

    /**
     * Same checks and flow as insertHotPointData, but writes MAG_MEDIA_MAP_DATA; getMapData reads
     * it back.
     */
    public boolean insertMapData(MagInfo magInfo, String data) {
        boolean resultValue = true;
        if (data == null || !StringUtils.isNotBlank(data)
                || magInfo == null || magInfo.getId() == null || !isExistMag(magInfo.getId())) {
            resultValue = false;
            YokaLog.e(TAG, "添加杂志页面地图信息失败");
        } else {
            dbHelper.WritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_MEDIA_MAP_DATA, data);
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        }
        return resultValue;
    }


    /**
     * Same checks and flow as insertHotPointData, but writes MAG_MEDIA_VIDEO_DATA; getVideoData
     * reads it back.
     */
    public boolean insertVideoData(MagInfo magInfo, String data) {
        boolean resultValue = true;
        if (data == null || !StringUtils.isNotBlank(data)
                || magInfo == null || magInfo.getId() == null || !isExistMag(magInfo.getId())) {
            resultValue = false;
            YokaLog.e(TAG, "添加杂志页面视频信息失败");
        } else {
            dbHelper.WritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_MEDIA_VIDEO_DATA, data);
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        }
        return resultValue;
    }

    /**
     * Returns MAG_MEDIA_HOT_POINT_DATA, the column insertHotPointData fills, or null when the id
     * is null, no row matches, or the column was never set.
     */
    public String getWebData(String magId) {
        dbHelper.ReadableDatabase();
        String data = null;
        if (magId != null) {

            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_MEDIA_HOT_POINT_DATA));
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns MAG_MEDIA_TEL_DATA for the id, with the same null cases as getWebData.
     */
    public String getTelData(String magId) {
        dbHelper.ReadableDatabase();
        String data = null;
        if (magId != null) {

            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_MEDIA_TEL_DATA));
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns MAG_MEDIA_MAP_DATA for the id, with the same null cases as getWebData.
     */
    public String getMapData(String magId) {
        dbHelper.ReadableDatabase();
        String data = null;
        if (magId != null) {

            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_MEDIA_MAP_DATA));
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns MAG_MEDIA_VIDEO_DATA for the id, with the same null cases as getWebData.
     */
    public String getVideoData(String magId) {
        dbHelper.ReadableDatabase();
        String data = null;
        if (magId != null) {

            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                data = cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_MEDIA_VIDEO_DATA));
                cursor.close();
            }
        }
        return data;
    }


    /**
     * Copies getNumPage into MAG_NUM_PAGES of an existing row; returns false when the magazine,
     * its id or its row is missing. getTotalNumByMagId reads the same column back.
     */
    public boolean updatePageNum(MagInfo magInfo) {
        boolean resultValue = true;
        dbHelper.WritableDatabase();

        if (magInfo != null && magInfo.getId() != null && isExistMag(magInfo.getId())) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_NUM_PAGES, magInfo.getNumPage());
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        } else {
            resultValue = false;
        }
        return resultValue;
    }

    /**
     * Same pattern for MAG_PAGES_COUNT, which getPagesCount reads back; fakeDelete resets both
     * this column and MAG_NUM_PAGES to 0.
     */
    public boolean updatePagesCount(MagInfo magInfo) {
        boolean result = true;
        dbHelper.WritableDatabase();
        if (magInfo != null && magInfo.getId() != null && isExistMag(magInfo.getId())) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_PAGES_COUNT, magInfo.getPagesCount());
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same pattern for MAG_CLICK_STATE. The queries below filter on this column: -1 is what
     * fakeDelete writes and is excluded by the <>-1 tests, 0 is what selectDownloading matches and
     * 2 what selectWaiting matches, so the value written here decides which of those lists include
     * the row.
     */
    public boolean updateButtonState(MagInfo magInfo) {
        boolean resultValue = true;
        dbHelper.WritableDatabase();
        if (magInfo != null && magInfo.getId() != null && isExistMag(magInfo.getId())) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_CLICK_STATE, magInfo.getClickState());
            DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magInfo.getId()});
            resultValue = true;
        } else {
            resultValue = false;
        }
        return resultValue;
    }

    /**
     * Every row in table order. The caller owns the returned cursor and must close it; the same
     * holds for each method below that returns a Cursor.
     */
    public Cursor selectAll() {
        dbHelper.ReadableDatabase();
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, null, null,
                null, null, null);
        return cursor;
    }

    /**
     * Rows of one customer whose click state is not -1, newest create time first. A null customer
     * id returns null rather than an empty cursor, so callers must check for it.
     */
    public Cursor selectLocal(String customerId) {
        Cursor cursor = null;
        if (customerId != null) {
            dbHelper.ReadableDatabase();
            cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + " <>? " + " AND " + MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID + "=?", new String[]{String.valueOf(-1), customerId},
                    null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        }
        return cursor;
    }

    /**
     * Like selectLocal, but also drops rows whose read state is "0", the value fakeDelete resets
     * it to and getNoReadMagazine selects.
     */
    public Cursor selectLocalRead(String customerId) {
        Cursor cursor = null;
        if (customerId != null) {
            dbHelper.ReadableDatabase();
            cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + " <>? " + " AND " + MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID + "=?" + " AND " + MagazineDBUtil.MagFiledName.MAG_READ_STATE + " <>?", new String[]{String.valueOf(-1), customerId, "0"},
                    null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        }
        return cursor;
    }

    /**
     * Rows of every customer with read state "0" and click state not -1, newest first. The cursor
     * comes back already moved to its first row, so a caller that starts by calling moveToNext
     * skips that row.
     */
    public Cursor getNoReadMagazine() {
        dbHelper.ReadableDatabase();
        Cursor localCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + " <>? " + " AND " + MagazineDBUtil.MagFiledName.MAG_READ_STATE + "=?", new String[]{String.valueOf(-1), "0"},
                null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        if (localCursor != null) {
            localCursor.moveToFirst();
        }

        return localCursor;
    }

    /**
     * Writes the trimmed read state for one id; a null state leaves the row untouched. The queries
     * here compare this column with "0".
     */
    public void changeReadState(String magId, String readState) {

        if (readState != null) {
            dbHelper.WritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagazineDBUtil.MagFiledName.MAG_READ_STATE, readState.trim());
            DatabaseHelper.db.update("TABLE_MAG", contentValues,
                    MagazineDBUtil.MagFiledName.MAG_ID + "=?",
                    new String[]{magId});
        }
    }


    /**
     * Reads MAG_READ_STATE as an int; -1 means no row had the id. The cursor is closed whether or
     * not a row matched.
     */
    public int getReadState(String magId) {
        dbHelper.ReadableDatabase();
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magId},
                null, null, null);
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_READ_STATE));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Rows of every customer with click state 0, in table order; no create-time sort is applied.
     */
    public Cursor selectDownloading() {
        dbHelper.ReadableDatabase();
        Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + "=0", null,
                null, null, null);

        return tempCursor;
    }

    /**
     * Same as selectDownloading, but for click state 2.
     */
    public Cursor selectWaiting() {
        dbHelper.ReadableDatabase();
        Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + "=2", null,
                null, null, null);

        return tempCursor;
    }

    /**
     * MAG_PAGES_COUNT for the id, or 0 when the id is null or unknown. Since fakeDelete also
     * stores 0, that value alone does not tell a missing row from a deleted one.
     */
    public int getPagesCount(String magId) {
        dbHelper.ReadableDatabase();
        int result = 0;
        if (magId != null) {
            Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);

            if (tempCursor != null && tempCursor.moveToFirst()) {
                result = tempCursor.getInt(tempCursor.getColumnIndex(MagazineDBUtil.MagFiledName.MAG_PAGES_COUNT));
                tempCursor.close();
            }
        }
        return result;
    }


    /**
     * Rebuilds a MagInfo from one row, or returns null for a null or unknown id. MAG_VERSION,
     * MAG_CATEGORY, MAG_READ_STATE and the media columns are not copied into the object.
     */
    public MagInfo getMagInfo(String magId) {
        dbHelper.ReadableDatabase();
        MagInfo magInfo = null;
        if (magId != null) {
            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                magInfo = new MagInfo();
                magInfo.setId(cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_ID)));
                magInfo.setTitle(cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_TITLE)));
                magInfo.setCoverImId(cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_COVER_IMG_ID)));
                magInfo.setContent(cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_CONTENT)));
                magInfo.setNumPage(cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_NUM_PAGES)));
                magInfo.setContentImId(cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_CONTENTS_IMG_ID)));
                magInfo.setClickState(cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_CLICK_STATE)));
                magInfo.setPagesCount((cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_PAGES_COUNT))));
                magInfo.setCreateTime((cursor.getLong(cursor.getColumnIndex(MagFiledName.MAG_CREATE_TIME))));
                magInfo.setHide((cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_HIDE))));
                magInfo.setCustomerId((cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_CUSTOME_ID))));
                cursor.close();
            }
        }
        return magInfo;
    }

    /**
     * MAG_CLICK_STATE for the id; a null or unknown id also gives 0, the same value
     * selectDownloading matches.
     */
    public int getDownloadState(String magId) {
        dbHelper.ReadableDatabase();
        int result = 0;
        if (magId != null) {
            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_CLICK_STATE));
                cursor.close();
            }
        }
        return result;
    }

    /**
     * MAG_NUM_PAGES for the id, the value updatePageNum writes, or 0 when the id is null or
     * unknown.
     */
    public int getTotalNumByMagId(String magId) {
        dbHelper.ReadableDatabase();
        int result = 0;
        if (magId != null) {
            Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (tempCursor != null && tempCursor.moveToFirst()) {
                result = tempCursor.getInt(tempCursor.getColumnIndex(MagFiledName.MAG_NUM_PAGES));
                tempCursor.close();
            }
        }
        return result;
    }

    /**
     * MAG_TITLE for the id, or null when the id is null or unknown.
     */
    public String getTitleByMagId(String magId) {
        dbHelper.ReadableDatabase();
        String result = null;
        if (magId != null) {
            Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (tempCursor != null && tempCursor.moveToFirst()) {
                result = tempCursor.getString(tempCursor.getColumnIndex(MagFiledName.MAG_TITLE));
                tempCursor.close();

            }
        }

        return result;
    }


    /**
     * Removes the row outright, so isExistMag turns false and a later insert builds a brand-new
     * row with a new create time.
     */
    public void delete(String magId) {
        dbHelper.WritableDatabase();
        DatabaseHelper.db.delete("TABLE_MAG",
                MagazineDBUtil.MagFiledName.MAG_ID + "=?", new String[]{magId});

    }

    /**
     * Soft delete: the row stays, so isExistMag still finds it and a later insert only shows it
     * again. Click state -1 drops it from every query that filters on <>-1, and the page counts
     * and read state go back to 0. MAG_HIDE is untouched, so selectAllVisibleBookMagByGroupLately,
     * which filters only on MAG_HIDE, can still return it.
     */
    public void fakeDelete(String magId) {
        dbHelper.WritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MagazineDBUtil.MagFiledName.MAG_PAGES_COUNT, 0);
        contentValues.put(MagazineDBUtil.MagFiledName.MAG_NUM_PAGES, 0);
        contentValues.put(MagazineDBUtil.MagFiledName.MAG_CLICK_STATE, -1);
        contentValues.put(MagazineDBUtil.MagFiledName.MAG_READ_STATE, 0);
        DatabaseHelper.db.update("TABLE_MAG", contentValues,
                MagazineDBUtil.MagFiledName.MAG_ID + "=?",
                new String[]{magId});

    }


    /**
     * Every row, newest create time first. The bulk updaters below use it to see whether the table
     * is empty, and updateAllMagCreateTimeConverse also uses its order to decide which row gets
     * which new time.
     */
    public Cursor selectAllBookMag() {
        dbHelper.ReadableDatabase();
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, null, null,
                null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        return cursor;
    }

    /**
     * 查询所有可以显示的图书列表
     *
     * @return
     */
    public Cursor selectAllVisibleBookMag() {
        // A row of any customer is listed if it is marked visible or has not been soft-deleted;
        // because the two tests are joined by OR, a hidden row that was never fakeDeleted still
        // passes.
        dbHelper.ReadableDatabase();
        String sql = MagFiledName.MAG_HIDE + "=1" + " OR " + MagFiledName.MAG_CLICK_STATE + "<>-1";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, null,
                null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        return cursor;
    }

    /**
     * 查询所有可以显示的图书的数量
     *
     * @return
     */
    public int selectAllVisibleBookMagCount() {
        // Counts the rows selectAllVisibleBookMag would return by running the same query and
        // reading getCount; a null cursor counts as 0.
        dbHelper.ReadableDatabase();
        String sql = MagFiledName.MAG_HIDE + "=1" + " OR " + MagFiledName.MAG_CLICK_STATE + "<>-1";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, null,
                null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        if (cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }

    }


    /**
     * 查询最近的可以显示的C类图书或已下载的图书，最多maxNum个
     *
     * @param maxNum
     * @return
     */
    public Cursor selectAllVisibleBookMag(int maxNum) {
        // SQL AND binds tighter than OR, so the filter reads (MAG_HIDE=1 AND MAG_CATEGORY='C') OR
        // MAG_CLICK_STATE<>-1. With maxNum 5, a hidden category C row that is not soft-deleted
        // still matches through the second test, and at most the five newest matching rows come
        // back.
        dbHelper.ReadableDatabase();
        String sql = MagFiledName.MAG_HIDE + "=?" + " AND " + MagFiledName.MAG_CATEGORY + "=? " + " OR " + MagFiledName.MAG_CLICK_STATE + "<>-1";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", "C"}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC", String.valueOf(maxNum));
        return cursor;

    }

    /**
     * 查询最近的可以显示的C类图书或已下载的图书，最多maxNum个
     *
     * @param maxNum
     * @return
     */
    public Cursor selectAllVisibleBookMagByCategory(int maxNum) {
        // Runs the same query, with the same arguments and limit, as selectAllVisibleBookMag(int).
        dbHelper.ReadableDatabase();
        String sql = MagFiledName.MAG_HIDE + "=?" + " AND " + MagFiledName.MAG_CATEGORY + "=? " + " OR " + MagFiledName.MAG_CLICK_STATE + "<>-1";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", "C"}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC", String.valueOf(maxNum));
        return cursor;
    }

    /**
     * 按组别查询最近的可以显示的最多maxNum个图书
     *
     * @param customerId
     * @param maxNum
     * @return
     */
    public Cursor selectAllVisibleBookMagByGroup(String customerId, int maxNum) {
        // Here the parentheses apply the visibility test (MAG_HIDE=1 OR click state <>-1) as one
        // unit, with the customer filter on top of both halves; at most maxNum of that customer's
        // rows come back, newest first.
        dbHelper.ReadableDatabase();
        String sql = "( " + MagFiledName.MAG_HIDE + "=? " + "  OR " + MagFiledName.MAG_CLICK_STATE + "<>-1 " + "  ) AND " + MagFiledName.MAG_CUSTOME_ID + "=? ";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", customerId}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC", String.valueOf(maxNum));

        return cursor;
    }

    /**
     * 判断杂志是否为该类别下最新的一本杂志
     *
     * @param magid
     * @param customerId
     * @return
     */
    public boolean isGroupMax(String magid, String customerId) {
        // Takes the single newest row of the customer under the same filter as
        // selectAllVisibleBookMagByGroup and reports whether its id equals magid. An empty group
        // or a null magid gives false.
        dbHelper.ReadableDatabase();
        boolean islately = false;
        String sql = "( " + MagFiledName.MAG_HIDE + "=? " + "  OR " + MagFiledName.MAG_CLICK_STATE + "<>-1 " + "  ) AND " + MagFiledName.MAG_CUSTOME_ID + "=? ";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", customerId}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC", String.valueOf(1));
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String maxMagID = cursor.getString(cursor.getColumnIndex(MagFiledName.MAG_ID));
            if (maxMagID.equals(magid)) {
                islately = true;
            }

        }

        cursor.close();
        return islately;
    }

    /***
     * 判断杂志是否为该类别下最近的10本杂志之一
     * @param magid
     * @param customerId
     * @return
     */
    public boolean isMagazineGroup(String magid, String customerId) {
        // Fetches up to the ten newest rows of the customer and uses the last, oldest of them as
        // the threshold; magid counts as recent when its own create time is at least that
        // threshold. If the ten newest carry times 100 down to 10, a row stamped 10 or later
        // qualifies. With fewer than ten rows, the oldest of those rows sets the threshold. An
        // unknown magid gets -1 from queryMagCreateTime and so fails whenever the threshold is 0
        // or more.
        dbHelper.ReadableDatabase();
        boolean islately = false;
        String sql = "( " + MagFiledName.MAG_HIDE + "=? " + "  OR " + MagFiledName.MAG_CLICK_STATE + "<>-1 " + "  ) AND " + MagFiledName.MAG_CUSTOME_ID + "=? ";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", customerId}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC", String.valueOf(10));
        if (cursor != null && cursor.getCount() > 0) {
            long currentTime = queryMagCreateTime(magid);
            cursor.moveToLast();
            long minTime = cursor.getLong(cursor.getColumnIndex(MagFiledName.MAG_CREATE_TIME));
            if (currentTime >= minTime) {
                islately = true;
            }

        }

        cursor.close();
        return islately;
    }


    /**
     * 每个可显示组别下按时间排序的第一本可显示的图书
     *
     * @return
     */
    public Cursor selectAllVisibleBookMagByGroupLately() {
        // Builds an in-memory cursor with one row per customer id from GroupDBUtil: the newest row
        // of that customer with MAG_HIDE=1, whatever its click state. A customer with no such row
        // adds nothing, so the result can be shorter than the group list; a null group list
        // returns null rather than an empty cursor.
        dbHelper.ReadableDatabase();

        //获取各个组别下customerid
        ArrayList<String> grouplist = GroupDBUtil.getInstance(mContext).queryAllVisibleGroupCustomerId();

        // The column order must match the value order in addRow below; the table's own _id is
        // carried alongside the magazine fields.
        String[] columnNames = new String[]{
                "_id",
                MagFiledName.MAG_ID,
                MagFiledName.MAG_CLICK_STATE,
                MagFiledName.MAG_CUSTOME_ID,
                MagFiledName.MAG_CONTENT,
                MagFiledName.MAG_COVER_IMG_ID,
                MagFiledName.MAG_TITLE,
                MagFiledName.MAG_PAGES_COUNT,
                MagFiledName.MAG_NUM_PAGES
        };

        MatrixCursor mc = new MatrixCursor(columnNames);

        if (grouplist == null) {
            mc = null;
        } else {
            for (int i = 0; i < grouplist.size(); i++) {
                String customerid = grouplist.get(i);
                // Sorts each customer's visible rows newest first and reads only the first, which
                // yields the latest visible magazine for that group.
                Cursor cur = DatabaseHelper.db.query("TABLE_MAG", null,
                        "(" + MagazineDBUtil.MagFiledName.MAG_HIDE + "=?" + ") AND(" + MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID + "=?" + ")", new String[]{"1", customerid}, null, null,
                        MagFiledName.MAG_CREATE_TIME + " DESC");
                if (cur != null && cur.moveToFirst()) {
                    String custId = cur.getString(cur.getColumnIndex(MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID));
                    // The query already filters on this customer id, so this comparison only
                    // confirms the row belongs to the group before it is copied.
                    if (custId.equals(customerid)) {
                        //按列来创建

                        String _id = cur.getString(cur.getColumnIndex("_id"));
                        String magId = cur.getString(cur.getColumnIndex(MagFiledName.MAG_ID));
                        int state = cur.getInt(cur.getColumnIndex(MagFiledName.MAG_CLICK_STATE));
                        String content = cur.getString(cur.getColumnIndex(MagFiledName.MAG_CONTENT));
                        String coverImgId = cur.getString(cur.getColumnIndex(MagFiledName.MAG_COVER_IMG_ID));
                        String title = cur.getString(cur.getColumnIndex(MagFiledName.MAG_TITLE));
                        int index = cur.getInt(cur.getColumnIndex(MagFiledName.MAG_PAGES_COUNT));
                        int max = cur.getInt(cur.getColumnIndex(MagFiledName.MAG_NUM_PAGES));
                        // index and max carry MAG_PAGES_COUNT and MAG_NUM_PAGES under their own
                        // column names.
                        mc.addRow(new Object[]{_id, magId, state, custId, content, coverImgId, title, index, max});

                    }
                }
            }
        }


        return mc;

    }

    /**
     * 查询该组别下可以显示的图书，按时间排序
     *
     * @return
     */
    public Cursor selectAllVisibleBookMagByGroup(String customerId) {
        dbHelper.ReadableDatabase();
        String sql = "( " + MagazineDBUtil.MagFiledName.MAG_HIDE + "=? " + "  OR " + MagazineDBUtil.MagFiledName.MAG_CLICK_STATE + "<>-1 " + "  ) AND " + MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID + "=? ";
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null, sql, new String[]{"1", customerId}, null, null,
                MagFiledName.MAG_CREATE_TIME + " DESC");

        return cursor;
    }


    /**
     * Sets MAG_HIDE on every row of every customer in one transaction, 1 when isVisiable is true
     * and 0 otherwise. An empty table returns true without writing. The transaction commits unless
     * the update reports a negative count.
     */
    public boolean updateAllMagHideState(boolean isVisiable) {
        boolean result = true;
        Cursor cursor = selectAllBookMag();
        if (cursor == null || cursor.getCount() < 1) {
            return result;
        }
        dbHelper.WritableDatabase();
        DatabaseHelper.db.beginTransaction();
        YokaLog.i(TAG, "update all maglist MAG_HIDE =0");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MagFiledName.MAG_HIDE, isVisiable ? 1 : 0);
        // A null where clause makes the update apply to every row in the table.
        int num = DatabaseHelper.db.update("TABLE_MAG", contentValues, null, null);
        if (num < 0) {
            result = false;
            YokaLog.e(TAG, "update MAG_HIDE fail roll back");
        }
        if (result) {
            DatabaseHelper.db.setTransactionSuccessful();
        }
        DatabaseHelper.db.endTransaction();
        return result;
    }

    /**
     * Same as the overload above, but limited to one customer's rows; insert(List, String) calls
     * it with false to hide that customer's rows before showing again the ones in the new list.
     * The emptiness check looks at the whole table, not just this customer.
     */
    public boolean updateAllMagHideState(boolean isVisiable, String customerId) {
        boolean result = true;
        Cursor cursor = selectAllBookMag();
        if (cursor == null || cursor.getCount() < 1) {
            return result;
        }
        dbHelper.WritableDatabase();
        DatabaseHelper.db.beginTransaction();
        YokaLog.i(TAG, "update all maglist MAG_HIDE =0");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MagFiledName.MAG_HIDE, isVisiable ? 1 : 0);
        int num = DatabaseHelper.db.update("TABLE_MAG", contentValues, MagazineDBUtil.MagFiledName.MAG_CUSTOME_ID + "=?", new String[]{customerId});
        if (num < 0) {
            result = false;
            YokaLog.e(TAG, "update MAG_HIDE fail roll back");
        }
        if (result) {
            DatabaseHelper.db.setTransactionSuccessful();
        }
        DatabaseHelper.db.endTransaction();
        return result;
    }


    /**
     * 更新所有杂志的产生时间
     *
     * @return
     */
    public boolean updateAllMagCreateTimeConverse() {
        // Gives every row a fresh CreateTimeUtil value, visiting rows in selectAllBookMag's
        // newest-first order; with rows stamped 30, 20 and 10, the row that had 30 takes the first
        // new value and the one that had 10 takes the last. If any update changes no row, the loop
        // stops and the whole transaction rolls back. An empty table returns true at once.
        boolean result = true;
        Cursor cursor = selectAllBookMag();
        if (cursor == null || cursor.getCount() < 1) {
            return result;
        }
        dbHelper.WritableDatabase();
        DatabaseHelper.db.beginTransaction();
        YokaLog.i(TAG, "upate all false mglist Converse");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int magidIndex = cursor.getColumnIndex(MagFiledName.MAG_ID);
            String magid = cursor.getString(magidIndex);
            ContentValues contentValues = new ContentValues();
            contentValues.put(MagFiledName.MAG_CREATE_TIME, CreateTimeUtil.getAppCreateTimeAndAdd(mContext));
            // Each row is matched by the MAG_ID read from the cursor, so the cursor's order, not
            // the table order, decides which row gets which new time.
            int num = DatabaseHelper.db.update("TABLE_MAG", contentValues, MagFiledName.MAG_ID + "=?", new String[]{magid});

            if (num < 1) {
                YokaLog.e(TAG, "update vision roll back");
                result = false;
                break;
            }
            cursor.moveToNext();
        }
        if (result) {
            DatabaseHelper.db.setTransactionSuccessful();
        }
        DatabaseHelper.db.endTransaction();
        return result;
    }

    /**
     * 将中间增刊的杂志插入到数据中的正确位置
     * 实现：找到数据库中已存在的杂志之后，对不存在的杂志按前一本杂志的产生时间计算出自己的产生时间再插入
     *
     * @param maglist
     */
    private void insertMagazineInOld(List<MagInfo> maglist) {
        // Walks the list in order. Nothing is inserted until the first magazine already in the
        // table is seen; from then on, each missing magazine gets a create time placed just below
        // the stored time of the list entry before it, and is then passed to insert(MagInfo). A
        // null or empty list does nothing.
        if (maglist == null || maglist.size() <= 0) {
            return;
        }
        int count = maglist.size();
        boolean isHaveOldMagazine = false;
        int insertCount = 0;
        for (int i = 0; i < count; i++) {
            MagInfo mag = maglist.get(i);
            String magid = mag.getId();
            // Entries before the first stored one are skipped entirely, even if they are missing
            // from the table.
            if (!isHaveOldMagazine) {
                isHaveOldMagazine = isExistMag(magid);
            } else {
                // Whenever this branch runs, i is at least 1, since isHaveOldMagazine only turns
                // true on an earlier pass, so the get(i - 1) below stays in range.
                if (!isExistMag(magid)) {
                    //不存在这个杂志，按前一本杂志的产生时间确定它的位置
                    MagInfo perviousMag = maglist.get(i - 1);
                    String perMagid = perviousMag.getId();
                    long perTime = queryMagCreateTime(perMagid);
                    // -1 means the previous entry has no row, so the magazine takes a fresh
                    // CreateTimeUtil value instead.
                    if (perTime == -1) {
                        perTime = CreateTimeUtil.getAppCreateTimeAndAdd(mContext);
                        YokaLog.e(TAG, "query error ! insert a magzine title==" + mag.getTitle() + " 在最前面");
                    } else {
                        // Otherwise it looks up the nearest stored time strictly below the
                        // previous entry's time and slots in between: with the previous at 5000
                        // and the next lower at 3000, the new time is (5000 + 3000) / 2 = 4000;
                        // with nothing lower it becomes 5000 - 1000 = 4000.
                        long thanTime = queryNextMagCreateTime(perTime);
                        if (thanTime == -1) {
                            perTime = perTime - 1000;
                            YokaLog.i(TAG, "添加一本曾刊杂志****在最后****" + mag.getTitle() + "***");
                        } else {
                            perTime = (perTime + thanTime) / 2;
                            YokaLog.i(TAG, "添加一本曾刊杂志****在中间****" + mag.getTitle() + "***" + "在***" + perviousMag.getTitle() + "****之后");
                        }
                    }

                    mag.setCreateTime(perTime);
                    insert(mag);
                    // insertCount feeds only the summary log line below.
                    insertCount++;
                }
            }
        }
        if (!isHaveOldMagazine || insertCount < 1) {
            YokaLog.i(TAG, "****无增刊******");
        } else {
            YokaLog.i(TAG, "****有" + insertCount + "本增刊******");
        }
    }


    /**
     * 查询比该时间小并且最近的杂志
     *
     * @param createtime
     * @return
     */
    private long queryNextMagCreateTime(long createtime) {
        // Finds the largest create time strictly below createtime by sorting the lower rows newest
        // first and reading the first. It returns -1 when nothing is lower, and also when the
        // create-time column sits at index 0, because the value is returned only for a non-zero
        // column index.
        dbHelper.ReadableDatabase();
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagFiledName.MAG_CREATE_TIME + " < " + createtime, null,
                null, null, MagFiledName.MAG_CREATE_TIME + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int timeIndex = cursor.getColumnIndex(MagFiledName.MAG_CREATE_TIME);
            long thanTime = cursor.getLong(timeIndex);
            if (timeIndex != 0) {
                return thanTime;
            }
        }
        return -1;

    }


    //该组别下未删除的杂志数量
    public int getGroupDownloadCount(String customerId) {
        // Counts the customer's rows whose click state is not -1 by reading getCount, then closes
        // the cursor.
        dbHelper.ReadableDatabase();
        int rowCount = 0;
        Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagFiledName.MAG_CUSTOME_ID + "=? AND " + MagFiledName.MAG_CLICK_STATE + "<>?", new String[]{customerId, String.valueOf(-1)},
                null, null, null);
        if (tempCursor != null) {
            rowCount = tempCursor.getCount();
            tempCursor.close();
        }
        return rowCount;
    }

    /**
     * 该组别下未删除的杂志数量
     */
    public int getCategoryCount(String customerId) {
        // Same query and count as getGroupDownloadCount.
        dbHelper.ReadableDatabase();
        int rowCount = 0;
        Cursor tempCursor = DatabaseHelper.db.query("TABLE_MAG", null,
                MagFiledName.MAG_CUSTOME_ID +
                        "=? AND " + MagFiledName.MAG_CLICK_STATE + "<>?", new String[]{customerId, String.valueOf(-1)},
                null, null, null);
        if (tempCursor != null) {
            rowCount = tempCursor.getCount();

        }
        return rowCount;
    }


    /**
     * Closes the helper but keeps the singleton, so instance still refers to this object; any
     * later method call goes through ReadableDatabase or WritableDatabase on the same helper.
     */
    public void dbClose() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }


    /**
     * Column names of TABLE_MAG; each constant's value equals its own name. Queries and
     * ContentValues in this class name columns only through these constants, except _id, which
     * selectAllVisibleBookMagByGroupLately reads by its literal name.
     */
    public final class MagFiledName {

        public static final String MAG_ID = "MAG_ID";
        public static final String MAG_TITLE = "MAG_TITLE";
        public static final String MAG_VERSION = "MAG_VERSION";
        public static final String MAG_CATEGORY = "MAG_CATEGORY";
        public static final String MAG_COVER_IMG_ID = "MAG_COVER_IMG_ID";
        public static final String MAG_CONTENT = "MAG_CONTENT";
        public static final String MAG_NUM_PAGES = "MAG_NUM_PAGES";
        public static final String MAG_CONTENTS_IMG_ID = "MAG_CONTENTS_IMG_ID";
        public static final String MAG_CLICK_STATE = "MAG_CLICK_STATE";
        public static final String MAG_PAGES_COUNT = "MAG_PAGES_COUNT";
        public static final String MAG_CREATE_TIME = "MAG_CREATE_TIME";
        public static final String MAG_HIDE = "MAG_HIDE";
        public static final String MAG_CUSTOME_ID = "MAG_CUSTOME_ID";
        public static final String MAG_MEDIA_HOT_POINT_DATA = "MAG_MEDIA_HOT_POINT_DATA";
        public static final String MAG_MEDIA_VIDEO_DATA = "MAG_MEDIA_VIDEO_DATA";
        public static final String MAG_MEDIA_TEL_DATA = "MAG_MEDIA_TEL_DATA";
        public static final String MAG_MEDIA_MAP_DATA = "MAG_MEDIA_MAP_DATA";
        public static final String MAG_READ_STATE = "MAG_READ_STATE";

    }


    /**
     * Passes the caller's projection, selection, arguments and sort order straight to a TABLE_MAG
     * query, with no grouping or having clause.
     */
    public Cursor queryData(Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        dbHelper.ReadableDatabase();
        Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", projection, selection,
                selectionArgs, null, null, sortOrder);
        return cursor;
    }

    /**
     * Deletes whatever rows the caller's selection matches and returns the count; a null selection
     * deletes every row, as SQLiteDatabase.delete does. No change notice is posted.
     */
    public int deleteData(Uri uri, String selection, String[] selectionArgs) {
        dbHelper.WritableDatabase();
        int deleteCount = DatabaseHelper.db.delete("TABLE_MAG", selection,
                selectionArgs);
        return deleteCount;
    }


    /**
     * Applies the caller's update and, only when at least one row changed, notifies observers:
     * first the my-magazine URI, then URIs built from the customer id and magazine id, then the
     * recent-list URIs chosen below. Both ids come from the values being written, not from the
     * selection; a contentValues without MAG_CUSTOME_ID leaves customerId null, and the
     * recent-list checks are then skipped.
     */
    public int updateData(Uri uri, ContentValues contentValues, String selection,
                          String[] selectionArgs) {
        dbHelper.WritableDatabase();
        int updateCount = DatabaseHelper.db.update("TABLE_MAG", contentValues, selection,
                selectionArgs);
        if (updateCount > 0) {
            String customerId = contentValues.getAsString(MagFiledName.MAG_CUSTOME_ID);
            String magid = contentValues.getAsString(MagFiledName.MAG_ID);
            Uri magazine_my_mag_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, DownloadContentProvider.MY_MAGAZINE_ACT);
            // isActLive is a static flag on that activity; the my-magazine URI is notified only
            // while it is set.
            if (MyMagazineActivityNews.isActLive) {
                mContext.getContentResolver().notifyChange(magazine_my_mag_act, null);
            }

            Uri magazine_store_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, customerId);
            mContext.getContentResolver().notifyChange(magazine_store_act, null);
            Uri magazine_store_detail_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, magid);
            mContext.getContentResolver().notifyChange(magazine_store_detail_act, null);
            // isGroupMax is tested first because the newest magazine is also among the ten newest.
            // The else keeps RECENT plus the customer id from being notified twice. Without a
            // customer id neither group is looked up.
            if (customerId != null && isGroupMax(magid, customerId)) {
                Uri magazine_store_lately_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, "RECENT");
                mContext.getContentResolver().notifyChange(magazine_store_lately_act, null);
                Uri magazine_store_group_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, "RECENT" + customerId);
                mContext.getContentResolver().notifyChange(magazine_store_group_act, null);
            } else if (customerId != null && isMagazineGroup(magid, customerId)) {
                Uri magazine_store_group_act = Uri.withAppendedPath(DownloadContentProvider.MAGAZINE_CONTENT_URI, "RECENT" + customerId);
                mContext.getContentResolver().notifyChange(magazine_store_group_act, null);

            }

        }

        return updateCount;
    }

    /**
     * 根据杂志id获取杂志的customeid
     */
    public int getMagCustomeId(String magId) {
        // Reads MAG_CUSTOME_ID as an int; 0 is also returned for a null or unknown magId.
        dbHelper.ReadableDatabase();
        int id = 0;
        if (magId != null) {
            Cursor cursor = DatabaseHelper.db.query("TABLE_MAG", null,
                    MagFiledName.MAG_ID + "=?", new String[]{magId},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(MagFiledName.MAG_CUSTOME_ID));
                cursor.close();
            }
        }
        return id;
    }

}
