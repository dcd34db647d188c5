/*
 * Keeps the chapter list of each magazine in TABLE_CHAPTER and reads it back as cursors,
 * ChapterInfo lists or a single name. Both insert methods use judgeRepeatInsert to skip any
 * chapter whose magazine id and chapter number pair is already stored, so repeated downloads add
 * no duplicates. A batch is written in one transaction. Each method calls WritableDatabase or
 * ReadableDatabase first and then uses the static DatabaseHelper.db. getInstance is synchronized,
 * so one instance is built from the first Context passed.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.calnelor.magazine.entities.ChapterInfo;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChapterDBUtil {

	private static final String TAG = "ChapterDBUtil";
	private static ChapterDBUtil instance = null;
	private Lock lock = new ReentrantLock();
	private DatabaseHelper dbHelper;

	private ChapterDBUtil(Context context) {
		dbHelper = DatabaseHelper.newInstance(context);
	}

	public synchronized static ChapterDBUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ChapterDBUtil(context);
		}
		return instance;
	}

	/**
	 * Returns true even when the chapter was already present and nothing was written; it returns
	 * false only for null input or an SQLException.
	 */
	public synchronized boolean insert(ChapterInfo chapterInfo) {

		boolean isSuccess = false;
		dbHelper.WritableDatabase();
		if (chapterInfo != null) {
			DatabaseHelper.db.beginTransaction();
			try {
				YokaLog.i(TAG, "insert ");
				if(!judgeRepeatInsert(chapterInfo.getMagId(), chapterInfo.getChapterNo())){
					DatabaseHelper.db.insert("TABLE_CHAPTER", null,
							createMagChapterContentValue(chapterInfo));
				}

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
	 * An empty list returns false without opening a transaction. Because all rows share one
	 * transaction, an SQLException on any row discards the rows inserted before it in the same
	 * call.
	 */
	public synchronized boolean insert(List<ChapterInfo> chapterList) {

		boolean isSuccess = false;
		dbHelper.WritableDatabase();
		if (chapterList.size() != 0) {
			DatabaseHelper.db.beginTransaction();
			try {
				for (ChapterInfo chapterInfo : chapterList) {
					if(!judgeRepeatInsert(chapterInfo.getMagId(), chapterInfo.getChapterNo())){
						DatabaseHelper.db.insert("TABLE_CHAPTER", null,
								createMagChapterContentValue(chapterInfo));
					}
				}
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
	 * Also callable from outside. It reports whether at least one row has the given magazine id
	 * and chapter number; for example, ("m1","3") is true once chapter "3" of "m1" is stored.
	 */
	public boolean judgeRepeatInsert(String chaptermagId, String chapterNo) {
		dbHelper.ReadableDatabase();
		boolean isRepeat = false;
		Cursor cursor = null;

		try {
			cursor = DatabaseHelper.db.query("TABLE_CHAPTER", null,
					"MAG_ID=? and CHAPTER_NO=?",
							new String[] {chaptermagId, chapterNo }, null, null, null);
			if (cursor == null) {

			} else if (cursor.getCount() <= 0) {

			} else {
				isRepeat = true;
			}
		} finally {
			if (cursor != null) {

				cursor.close();
			}
		}
		return isRepeat;
	}



	/**
	 * Returns null when nothing matches. Otherwise the cursor is already on its first row, so
	 * callers should read that row before moving, and they must close the cursor.
	 */
	public Cursor selectAll(String magId) {

		dbHelper.ReadableDatabase();

		Cursor cursor = DatabaseHelper.db.query("TABLE_CHAPTER",
				null, "MAG_ID=?", new String[] {magId}, null, null,
				null);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 * Returns null rather than an empty list when the magazine has no chapters. Rows come in query
	 * order, since no ordering is given.
	 */
	public List<ChapterInfo> getChapterInfo(String magId) {

		dbHelper.ReadableDatabase();

		Cursor cursor = null;
		List<ChapterInfo> chapterInfoList = null;

		try {

			cursor = DatabaseHelper.db.query("TABLE_CHAPTER", null, "MAG_ID=?",
					new String[] { magId }, null, null, null);

			if (cursor.getCount()<1) {

			}else{

				chapterInfoList = new ArrayList<ChapterInfo>();
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					String magid = cursor.getString(cursor.getColumnIndex("MAG_ID"));
					int chapterIndex = cursor.getInt(cursor.getColumnIndex("CHAPTER_INDEX"));
					String chapterCoverImgId = cursor.getString(cursor.getColumnIndex("CHAPTER_COVER_IMG_ID"));
					String chapterNo = cursor.getString(cursor.getColumnIndex("CHAPTER_NO"));
					String chapterName=cursor.getString(cursor.getColumnIndex("CHAPTER_NAME"));

					ChapterInfo chapterInfo = new ChapterInfo();
					chapterInfo.setMagId(magid);
					chapterInfo.setChapterIndex(chapterIndex);
					chapterInfo.setChapterCoverImgId(chapterCoverImgId);
					chapterInfo.setChapterNo(chapterNo);
					chapterInfo.setChapterName(chapterName);

					chapterInfoList.add(chapterInfo);
					cursor.moveToNext();
				}

			}
		} finally {
			if (cursor != null) {

				cursor.close();
			}
		}

		return chapterInfoList;
	}

	/**
	 * Maps ChapterInfo fields to the same column names that getChapterInfo reads back.
	 */
	private ContentValues createMagChapterContentValue(ChapterInfo chapter) {

		ContentValues values = new ContentValues();
		values.put("MAG_ID", chapter.getMagId());
		values.put("CHAPTER_INDEX", chapter.getChapterIndex());
		values.put("CHAPTER_COVER_IMG_ID",chapter.getChapterCoverImgId());
		values.put("CHAPTER_NO", chapter.getChapterNo());
		values.put("CHAPTER_NAME", chapter.getChapterName());
		YokaLog.d(TAG, "Add a bookmark");

		return values;
	}

	/**
	 * Gives the CHAPTER_NAME of the first matching row, with no ordering applied. It returns ""
	 * for a null id or no match, and a null id returns before any query.
	 */
	public String getTitleByMagId(String magId){
		dbHelper.ReadableDatabase();
		Cursor cursor;
		if(magId == null){
			return "";
		}else{
			cursor = DatabaseHelper.db.query("TABLE_CHAPTER", null, "MAG_ID=?",
					new String[] { magId }, null, null, null);
		}

		try {
			if(cursor != null && cursor.moveToFirst()){
				return cursor.getString(cursor.getColumnIndex("CHAPTER_NAME"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return "";
	}
}
