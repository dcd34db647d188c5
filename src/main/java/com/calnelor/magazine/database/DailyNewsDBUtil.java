/*
 * Caches daily news items in TABLE_DAILY_NEWS, keyed by DAILY_NEWS_ID, and reads them back either
 * as cursors or as DailyNews objects. insert adds only ids not yet stored and raises the static
 * isNewData flag when it writes something. selectAll(limit) sorts by date descending and backs
 * selectAllDailyNews and selectlLastDailyNews with a limit of 7, while selectAll() sorts by id
 * descending and backs selectOutDateIds. selectOutDateIds and delete(ArrayList) work as a pair to
 * trim the cache: the first lists ids past a given position, and the second removes them in one
 * transaction.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.calnelor.magazine.entities.DailyNews;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;

public class DailyNewsDBUtil {

	private static final String TAG = "DailyNewsDBUtil";

	private static DailyNewsDBUtil instance = null;

	private DatabaseHelper dbHelper;
	
	/**
	 * Only set to true here, when insert writes at least one new row; clearing it is left to other
	 * code.
	 */
	public static boolean isNewData = false;

	private DailyNewsDBUtil(Context context) {
		dbHelper = DatabaseHelper.newInstance(context);
	}

	public synchronized static DailyNewsDBUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DailyNewsDBUtil(context);
		}
		return instance;
	}
	
	/**
	 * Starts as true, so a list made only of ids already stored still returns true. It returns
	 * false for null or empty input, or for an SQLException, which also rolls back every row of
	 * this call. The int id is turned into text for the lookup; for example, 42 becomes "42".
	 */
	public synchronized boolean insert(ArrayList<DailyNews> dailyNews) {

		boolean isSuccess = true;
		dbHelper.WritableDatabase();
		if (dailyNews != null && dailyNews.size() != 0) {
			DatabaseHelper.db.beginTransaction();
			try {
				for (DailyNews daily : dailyNews) {					
					if(!judgeRepeatInsert(daily.getId()+"")){
						DatabaseHelper.db.insert("TABLE_DAILY_NEWS", null,
								createDailyNewsContentValue(daily));
						isNewData = true;
					}
				}
				DatabaseHelper.db.setTransactionSuccessful();
				
			} catch (SQLException se) {
				isSuccess =false;
				YokaLog.e(TAG, "DB Error in dailyNews transaction" + se.toString());
			} finally {
				DatabaseHelper.db.endTransaction();
			}
		}else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/*
	 * 判断新闻id是否存在
	 */
	private boolean judgeRepeatInsert(String newsId) {
		dbHelper.ReadableDatabase();
		boolean isRepeat = false;
		Cursor cursor = null;

		try {
			cursor = DatabaseHelper.db.query("TABLE_DAILY_NEWS", null,
					"DAILY_NEWS_ID=?", new String[] { newsId }, null, null, null);
			if (cursor == null) {

			} else if (cursor.getCount() <= 0) {

			} else {
				 YokaLog.i(TAG, "newsId==" + newsId + "has exist");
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
	 * select at most limit daily news by date desc from TABLE_DAILY_NEWS
	 */
	public Cursor selectAll(String limit) {

		dbHelper.ReadableDatabase();

		String orderBy = "DAILY_NEWS_DATE   DESC";
		Cursor cursor = DatabaseHelper.db.query("TABLE_DAILY_NEWS",
				null, null, null, null, null, orderBy, limit);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}
	
	/**
	 * select all daily news by id desc from TABLE_DAILY_NEWS
	 */
	public Cursor selectAll() {

		dbHelper.ReadableDatabase();

		String orderBy = "DAILY_NEWS_ID   DESC";//根据id排序
		Cursor cursor = DatabaseHelper.db.query("TABLE_DAILY_NEWS",
				null, null, null, null, null, orderBy);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;
	}

	/**
	 *查询最后一条数据
	 */
	public DailyNews selectlLastDailyNews() {

		Cursor cursor = null;
		cursor = selectAll(String.valueOf(7));
		try {
			if (cursor != null && cursor.getCount() >0 && cursor.moveToLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("DAILY_NEWS_ID"));
				String date = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_DATE"));
				String images = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_URL"));
				String height = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_HEIGHT"));
				String width = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_WIDTH"));

				DailyNews dailyNews = new DailyNews();

				dailyNews.setId(id);
				dailyNews.setImageWidth(width);
				dailyNews.setImageHeight(height);
				dailyNews.setImages(images);
				dailyNews.setListDate(date);

				return dailyNews;
			}

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return null;
	}
	
	/**
	 * select at most 7 daily news by date desc from TABLE_DAILY_NEWS
	 */
	public ArrayList<DailyNews> selectAllDailyNews() {
		ArrayList<DailyNews> dailyNewsArray = new ArrayList<DailyNews>();
		
		Cursor cursor = selectAll(String.valueOf(7));
		
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				
				int id = cursor.getInt(cursor.getColumnIndex("DAILY_NEWS_ID"));
				
				String date = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_DATE"));
				String images = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_URL"));
				String height = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_HEIGHT"));
				String width = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_WIDTH"));
				
				DailyNews dailyNews = new DailyNews();
				
				dailyNews.setId(id);
				dailyNews.setImageWidth(width);
				dailyNews.setImageHeight(height);
				dailyNews.setImages(images);
				dailyNews.setListDate(date);

				dailyNewsArray.add(dailyNews);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {

			cursor.close();
		}

		return dailyNewsArray;
	}
	
	/**
	 * select one daily news by its id
	 */
	public DailyNews selectDailyNewsById(int _id) {

		Cursor cursor = DatabaseHelper.db.query("TABLE_DAILY_NEWS",
				null, "DAILY_NEWS_ID=?", new String[] {String.valueOf(_id)}, null, null,
				null);
		
		DailyNews dailyNews = null;
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			int id = cursor.getInt(cursor.getColumnIndex("DAILY_NEWS_ID"));
			String date = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_DATE"));
			String images = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_URL"));
			String height = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_HEIGHT"));
			String width = cursor.getString(cursor.getColumnIndex("DAILY_NEWS_IMAGE_WIDTH"));
			
			dailyNews = new DailyNews();
			
			dailyNews.setId(id);
			dailyNews.setImageWidth(width);
			dailyNews.setImageHeight(height);
			dailyNews.setImages(images);
			dailyNews.setListDate(date);
			
		}
		if (cursor != null) {
			cursor.close();
		}

		return dailyNews;
	}

	/**
	 * select the daily news ids from position num onward, ordered by id desc
	 */
	public ArrayList<String> selectOutDateIds(int num) {

		ArrayList<String> newsIds = new ArrayList<String>();

		Cursor cursor = selectAll();

		if (cursor != null && cursor.getCount() >= 1 && cursor.getCount() >= num) {

			try {

				newsIds = new ArrayList<String>();

				dbHelper.ReadableDatabase();

				// Jumps past the first num rows; this overrides the position on row 0 that
				// selectAll() left.
				if (cursor.moveToPosition(num)) {

					do {

						String newsId = cursor.getString(cursor.getColumnIndex(
								"DAILY_NEWS_ID"));

						if(!TextUtils.isEmpty(newsId))
							newsIds.add(newsId);

					} while (cursor.moveToNext());

				}

			} finally {

				if (cursor != null) {

					cursor.close();
				}
			}
		} else if (cursor != null) {

			cursor.close();
		}

		return newsIds;
	}
	
	/**
	 * delete from TABLE_DAILY_NEWS the daily news data
	 */
	public synchronized boolean delete(ArrayList<String> dailyNewsids){
		boolean isSuccess = false;
		dbHelper.WritableDatabase();
		
		if(dailyNewsids != null && dailyNewsids.size() != 0){
			DatabaseHelper.db.beginTransaction();
			try {
				for (String id : dailyNewsids) {
					delete(id);
				}
				DatabaseHelper.db.setTransactionSuccessful();
				isSuccess = true;
			} catch (SQLException e) {
				YokaLog.e(TAG, "DB Error in dailyNews transaction" + e.toString());
			} finally {
				DatabaseHelper.db.endTransaction();
			}
		}

		return isSuccess;
	}

	/**
	 * delete from TABLE_DAILY_NEWS the row with the given id
	 */
	public boolean delete(String newsId){
		boolean isSuccess = false;
		
		dbHelper.WritableDatabase();
		
		int deletedRows = DatabaseHelper.db.delete("TABLE_DAILY_NEWS", "DAILY_NEWS_ID=?",
				new String[] {newsId});
		if(deletedRows > 0){
			YokaLog.i(TAG, "delect imageId==" + newsId + " from  daily news table");
			isSuccess =true;
		}
		return isSuccess;
	}

	private ContentValues createDailyNewsContentValue(DailyNews dailyNews) {

		ContentValues values = new ContentValues();
		values.put("DAILY_NEWS_ID", dailyNews.getId());
		values.put("DAILY_NEWS_DATE", dailyNews.getListDate());
		values.put("DAILY_NEWS_IMAGE_HEIGHT", dailyNews.getImageHeight());
		values.put("DAILY_NEWS_IMAGE_WIDTH", dailyNews.getImageWidth());
		values.put("DAILY_NEWS_IMAGE_URL", dailyNews.getImages());
		YokaLog.i(TAG, "Add a daily news id==" + dailyNews.getId());

		return values;
	}

}
