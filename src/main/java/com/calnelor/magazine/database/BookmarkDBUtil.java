/*
 * Stores bookmarks as rows of TABLE_BOOKMARK, each keyed by the pair of magazine image id and
 * magazine id, through one shared instance created on first use. Every method first calls
 * WritableDatabase or ReadableDatabase on its DatabaseHelper and then works on the static
 * DatabaseHelper.db, so that call must stay ahead of any db access. insert gives replace-on-write
 * behaviour: inside one transaction it checks isExistForBookmark, removes any matching row with
 * deleteABookmark, then adds the new row.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.calnelor.magazine.entities.BookmarkInfo;
import com.calnelor.magazine.utils.YokaLog;

public class BookmarkDBUtil {

	private static final String TAG = "BookmarkDBUtil";

	/**
	 * volatile so that the double-checked lock in getInstance never hands another thread a
	 * half-built object.
	 */
	private static volatile BookmarkDBUtil instance = null;

	private DatabaseHelper dbHelper;

	private BookmarkDBUtil(Context context) {
		dbHelper = DatabaseHelper.newInstance(context);
	}

	/**
	 * Only the Context from the first call is used; later calls get the same instance whatever
	 * Context they pass.
	 */
	public static BookmarkDBUtil getInstance(Context context){
		if(instance == null){
			synchronized (BookmarkDBUtil.class) {
				if(instance == null){
					instance = new BookmarkDBUtil(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Returns false for null input or when an SQLException is thrown. In that case the transaction
	 * is not marked successful, so the earlier delete is rolled back too and the old bookmark is
	 * kept.
	 */
	public synchronized boolean insert(BookmarkInfo bmInfo){

		boolean isSuccess = false;

		dbHelper.WritableDatabase();

		if (bmInfo != null) {

			DatabaseHelper.db.beginTransaction();
			try {

				if(isExistForBookmark(bmInfo.getMagImageId(), bmInfo.getMagId())){
					deleteABookmark(bmInfo.getMagImageId(), bmInfo.getMagId());
				}

				DatabaseHelper.db.insert("TABLE_BOOKMARK", null, createBookmarkContentValue(bmInfo));
				DatabaseHelper.db.setTransactionSuccessful();

				isSuccess = true;

			} catch (SQLException se) {
				YokaLog.e(TAG, "DB Error in transaction" + se.toString());
			} finally {
				DatabaseHelper.db.endTransaction();
			}
		}

		return isSuccess;
	}

	/**
	 * Rows come newest first by _id. The cursor is returned open and unpositioned, so the caller
	 * must close it.
	 */
	public Cursor selectAllBookmark() {

		dbHelper.ReadableDatabase();

	    Cursor cursor = DatabaseHelper.db.query("TABLE_BOOKMARK",
	            null, null, null, null, null, "_id DESC");
	    return cursor;
	}

	public boolean isExistForBookmark(String magImageId, String magId) {

		dbHelper.ReadableDatabase();

		boolean isExist = false;

		Cursor cursor = null;

		try {

			cursor = DatabaseHelper.db.query("TABLE_BOOKMARK", null, "MAG_IMG_ID=? and MAG_ID=?",
					new String[] {magImageId, magId}, null, null, null);
			if (cursor == null) {

			} else if (cursor.getCount() <= 0) {

			} else {

				isExist = true;
			}

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return isExist;
	}

	/**
	 * By magImageId & magId to get the markContent
	 */
	public String getContentByMagId(String magImageId, String magId){

		dbHelper.ReadableDatabase();

		Cursor cursor = null;

		// An empty string rather than null is returned when no row matches, so callers can use the
		// result without a null check. Only the first matching row's MARK_CONTENT is read.
		String markContent = "";

		try {

			cursor = DatabaseHelper.db.query("TABLE_BOOKMARK", null, "MAG_IMG_ID=? and MAG_ID=?",
					new String[] {magImageId, magId}, null, null, null);

			if (cursor == null){

				markContent = "";

			}else if(cursor.moveToFirst()){

				markContent = cursor.getString(cursor.getColumnIndex("MARK_CONTENT"));

			}else{

				markContent = "";

			}

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return markContent;
	}

	public void deleteABookmark(String magImgId, String magId) {

		dbHelper.WritableDatabase();

		DatabaseHelper.db.delete("TABLE_BOOKMARK", "MAG_IMG_ID=? and MAG_ID=?", new String[] {magImgId, magId});
	}

	/**
	 * Removes every bookmark of one magazine, whatever its image id.
	 */
	public void deleteACategoryBookmark(String magId) {

		dbHelper.WritableDatabase();

		DatabaseHelper.db.delete("TABLE_BOOKMARK", "MAG_ID=?", new String[] {magId});
	}

	private ContentValues createBookmarkContentValue(BookmarkInfo bmInfo) {

		ContentValues values = new ContentValues();
		values.put("MAG_ID", bmInfo.getMagId());
		values.put("MAG_INDEX", bmInfo.getMagIndex());

		values.put("MAG_IMG_ID", bmInfo.getMagImageId());
		values.put("MAG_TITLE", bmInfo.getMagTitle());
		values.put("MARK_TIME", bmInfo.getMarkTime());
		values.put("MARK_CONTENT", bmInfo.getMarkContent());
		YokaLog.d(TAG, "Add a bookmark");

		return values;
	}
}
