/*
 * Stores log file records in TABLE_LOG, one per LOG_FILE_PATH, with a LOG_UPLOAD_STATE that the
 * two select methods read as 0 for failed and 1 for succeeded uploads. A double-checked singleton
 * holds one DatabaseHelper built from the first Context passed in. Every method first calls
 * WritableDatabase or ReadableDatabase on that helper and then works through the static
 * DatabaseHelper.db field, so that field is state shared by all calls. insert and
 * updateLogUploadState both go through exists, to skip a path already stored or one not yet
 * stored.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calnelor.magazine.entities.LogEntity;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;

public class LogDBUtil {
	private static final String TAG = "LogDBUtil";

	/**
	 * volatile lets the unsynchronized first null check in getInstance see only a fully
	 * constructed instance.
	 */
	private static volatile LogDBUtil instance = null;
	private DatabaseHelper databaseHelper;

	private LogDBUtil(Context context) {
		databaseHelper = DatabaseHelper.newInstance(context);
	}

	/**
	 * Only the first caller's Context reaches the constructor; contexts passed later are ignored.
	 */
	public static LogDBUtil getInstance(Context context) {
		if (instance == null) {
			synchronized (LogDBUtil.class) {
				if (instance == null) {
					instance = new LogDBUtil(context);
				}
			}
		}
		return instance;
	}

	
	/*
	 * 插入日志
	 */
	public synchronized boolean insert(LogEntity logEntity) {
		
		boolean flag = false;
		// This runs even for a null entity, before the null check below.
		databaseHelper.WritableDatabase();
		if (logEntity == null) {
			return flag;
		} else {
		
			
			// The existence check and the insert share one transaction, and the method is
			// synchronized, so two insert calls cannot both pass the check for the same path.
			DatabaseHelper.db.beginTransaction();
			try {
				boolean isexists = exists(logEntity.getFilePath());

				if (!isexists) {
					// 不存在，插入新的值
					DatabaseHelper.db.insert("TABLE_LOG", null,
							constructLogContentValue(logEntity));
				}
				DatabaseHelper.db.setTransactionSuccessful();
				// true means no exception was thrown, so it is also true when the path was already
				// stored and nothing was inserted.
				flag = true;
			} catch (Exception e) {
				// The exception is swallowed and false returned; endTransaction without
				// setTransactionSuccessful rolls the work back.
				YokaLog.d(TAG, "日志表插入数据出现异常  " + e.getMessage());
			} finally {
				DatabaseHelper.db.endTransaction();
			}

		}
		
		return flag;
	}
	/*
	 * 查询上传失败的日志
	 */
	public  ArrayList<LogEntity> selectAllFailedLogs() {
		ArrayList<LogEntity> list = new ArrayList<LogEntity>();
		databaseHelper.ReadableDatabase();

		// Builds SELECT * FROM TABLE_LOG AS tl WHERE tl.LOG_UPLOAD_STATE = 0.
		StringBuffer sb = new StringBuffer().append("SELECT ");
		sb.append("* FROM ");
		sb.append("TABLE_LOG").append(" AS tl").append(" WHERE tl.")
				.append("LOG_UPLOAD_STATE");

		sb.append(" = ").append(0);
		Cursor cursor = DatabaseHelper.db.rawQuery(sb.toString(), null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String filePath = cursor.getString(cursor
						.getColumnIndex("LOG_FILE_PATH"));

				int uploadState = cursor.getInt(cursor
						.getColumnIndex("LOG_UPLOAD_STATE"));
				
				LogEntity logEntity = new LogEntity(filePath,uploadState);
				list.add(logEntity);
				cursor.moveToNext();
			}
			cursor.close();
			return list;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// An empty result gives null, not an empty list, so callers must check for null.
			return null;
		}
	}
	/*
	 * 查询上传成功的日志
	 */
	public ArrayList<LogEntity> selectAllSuccessLogs() {
		ArrayList<LogEntity> list = new ArrayList<LogEntity>();
		databaseHelper.ReadableDatabase();

		StringBuffer sb = new StringBuffer().append("SELECT ");
		sb.append("* FROM ");
		sb.append("TABLE_LOG").append(" AS tl").append(" WHERE tl.")
				.append("LOG_UPLOAD_STATE");

		// Same query as the failed-log one but with state 1; it also returns null when no rows
		// match.
		sb.append(" = ").append(1);
		Cursor cursor = DatabaseHelper.db.rawQuery(sb.toString(), null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String filePath = cursor.getString(cursor
						.getColumnIndex("LOG_FILE_PATH"));

				int uploadState = cursor.getInt(cursor
						.getColumnIndex("LOG_UPLOAD_STATE"));

				LogEntity logEntity = new LogEntity(filePath,uploadState);
				list.add(logEntity);
				cursor.moveToNext();
			}
			cursor.close();
			return list;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}
	
	/*
	 * 修改日志上传状态
	 */
	public  boolean updateLogUploadState(LogEntity logEntity) {

		boolean flag = false;
		databaseHelper.WritableDatabase();

		boolean isexists = false;

		// A null entity or a null path returns false without touching the table.
		if (logEntity != null && logEntity.getFilePath() != null) {
			isexists = exists(logEntity.getFilePath());
		}
		if (isexists) {
			ContentValues cv = new ContentValues();
			// The stored state becomes 1 whatever state the entity holds.
			cv.put("LOG_UPLOAD_STATE", 1);
			DatabaseHelper.db.update("TABLE_LOG", cv, "LOG_FILE_PATH"
					+ "=?", new String[] { logEntity.getFilePath() });
			// true as soon as the row existed; the number of rows update changed is not checked.
			flag = true;
		}

		return flag;
	}
	/*
	 * 删除日志
	 */
	public  void delete(String path) {

		databaseHelper.WritableDatabase();
		// Removes every row with this path, and does nothing if there is none.
		DatabaseHelper.db.delete("TABLE_LOG", "LOG_FILE_PATH"
				+ "=?", new String[] { path });

	}
	/*
	 * 构造日志的ContentValues
	 */
	private ContentValues constructLogContentValue(LogEntity logEntity) {

		ContentValues cv = null;

		// insert checks for null before calling this, so it never receives a null result.
		if (logEntity == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("LOG_FILE_PATH", logEntity.getFilePath());
			cv.put("LOG_UPLOAD_STATE", logEntity.getUploadState());
			
		}
		return cv;
	}

	/*
	 * 查看是否存在
	 */
	public  boolean exists(String path) {
		databaseHelper.ReadableDatabase();

		Cursor cursor = null;
		try {
			cursor = DatabaseHelper.db.query("TABLE_LOG", null,
					"LOG_FILE_PATH" + "=?", new String[] { path },
					null, null, null);
			// Any count above zero, including duplicate rows for one path, counts as present.
			if (cursor == null) {
				return false;
			} else if (cursor.getCount() <= 0) {
				return false;
			} else {
				return true;
			}

		} finally {
			// The finally block closes the cursor on each of the return paths above.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
