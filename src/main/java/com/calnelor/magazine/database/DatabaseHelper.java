/*
 * Defines and opens the app's SQLite database (version 8), which has seven tables: TABLE_MAG,
 * TABLE_CHAPTER, TABLE_BOOKMARK, TABLE_LOG, TABLE_DAILY_NEWS, TABLE_GROUP and DOWNLOAD_MANAGER.
 * One helper is shared through newInstance. WritableDatabase and ReadableDatabase store the opened
 * database in the static db field, which other database classes then use directly. onUpgrade adds
 * columns to TABLE_MAG and then reruns onCreate to build any missing tables. For databases older
 * than version 3 it also sets a preference flag, which upgradeOldVersionData later reads to run a
 * one-time data migration through MagazineDBUtil.
 */
package com.calnelor.magazine.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnelor.magazine.utils.YokaLog;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "AndroidMagazineDB";
	private static final int DATABASE_VERSION = 8;
	/**
	 * Static and overwritten by each constructor call; upgradeOldVersionData and onUpgrade read
	 * preferences through it, so a helper must have been constructed before either runs.
	 */
	private static Context mContext = null;
	public static DatabaseHelper instanceDbHelper = null;
	/**
	 * Shared handle holding whatever the last WritableDatabase or ReadableDatabase call opened;
	 * DownloadManagerDBUtil reads and writes through it directly.
	 */
	public static SQLiteDatabase db;

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Singleton
	 */
	public static DatabaseHelper newInstance(Context context) {
		// Only the first caller's context is kept; later contexts passed here are ignored once the
		// instance exists.
		if (instanceDbHelper == null) {
			synchronized (DatabaseHelper.class) {
				if (instanceDbHelper == null) {
					instanceDbHelper = new DatabaseHelper(context);
				}
			}
		}
		return instanceDbHelper;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NOT NULL ON CONFLICT FAIL makes an insert with a null in those columns fail that
		// statement without rolling back earlier statements in the same transaction.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_MAG"
				+ "([_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[MAG_ID] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_TITLE] VARCHAR NOT NULL ON CONFLICT FAIL," + "[MAG_VERSION] VARCHAR,"
				+ "[MAG_CATEGORY] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_COVER_IMG_ID] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_CONTENT] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_NUM_PAGES] INTEGER DEFAULT (0)," + "[MAG_CONTENTS_IMG_ID] VARCHAR,"
				+ "[MAG_CLICK_STATE] INTEGER DEFAULT (-1)," + "[MAG_PAGES_COUNT] INTEGER DEFAULT (0),"
				+ "[MAG_CREATE_TIME] LONG DEFAULT (0)," + "[MAG_HIDE] INTEGER DEFAULT (0),"
				+ "[MAG_MEDIA_HOT_POINT_DATA] VARCHAR," + "[MAG_MEDIA_TEL_DATA] VARCHAR,"
				+ "[MAG_MEDIA_MAP_DATA] VARCHAR," + "[MAG_MEDIA_VIDEO_DATA] VARCHAR,"
				+ "[MAG_CUSTOME_ID] VARCHAR " + " )");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_MAG");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_CHAPTER"
				+ "([_id] INTEGER PRIMARY KEY AUTOINCREMENT," + "[MAG_ID] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[CHAPTER_NAME] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[CHAPTER_INDEX] INTEGER NOT NULL ON CONFLICT FAIL,"
				+ "[CHAPTER_NO] VINTEGER NOT NULL ON CONFLICT FAIL,"
				+ "[CHAPTER_COVER_IMG_ID] VARCHAR NOT NULL ON CONFLICT FAIL" + ")");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_CHAPTER");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_BOOKMARK"
				+ "([_id] INTEGER PRIMARY KEY AUTOINCREMENT," + "[MAG_ID] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_INDEX] INTEGER NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_IMG_ID] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MAG_TITLE] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MARK_TIME] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[MARK_CONTENT] VARCHAR NOT NULL ON CONFLICT FAIL" + ")");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_BOOKMARK");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_LOG" + "([ID] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[LOG_FILE_PATH] VARCHAR NOT NULL ON CONFLICT FAIL,"
				+ "[LOG_UPLOAD_STATE] INTEGER NOT NULL ON CONFLICT FAIL" + ")");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_LOG");

		// 创建每日一条表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_DAILY_NEWS"
				+ "([ID] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[DAILY_NEWS_ID] INTEGER NOT NULL DEFAULT(-1) UNIQUE,"
				+ "[DAILY_NEWS_DATE] VARCHAR NOT NULL UNIQUE," + "[DAILY_NEWS_IMAGE_URL] VARCHAR NOT NULL UNIQUE,"
				+ "[DAILY_NEWS_IMAGE_HEIGHT] INTEGER NOT NULL DEFAULT(0),"
				+ "[DAILY_NEWS_IMAGE_WIDTH] INTEGER NOT NULL DEFAULT(0)" + ")");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_DAILY_NEWS");

		// 创建组表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "TABLE_GROUP" + "([ID] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[GROUP_NAME] VARCHAR NOT NULL," + "[GROUP_CUSTOME_ID] VARCHAR NOT NULL UNIQUE,"
				+ "[GROUP_ICON_URL] VARCHAR ," + "[GROUP_HIDE] INTEGER DEFAULT (0),"
				+ "[GROUP_TIME] LONG DEFAULT (0)," + "[GROUP_MAG_URL] VARCHAR NOT NULL" + ")");

		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "TABLE_GROUP");

		// 创建下载表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + "DOWNLOAD_MANAGER"
				+ "([ID] INTEGER PRIMARY KEY AUTOINCREMENT," + "[DOWNLOAD_MAG_ID] VARCHAR NOT NULL,"
				+ "[DOWNLOAD_TIME] LONG DEFAULT (0)" + ")");
		YokaLog.d(TAG, "CREATE TABLE IF NOT EXISTS " + "DOWNLOAD_MANAGER");

		// TABLE_MAG中加字段MAG_READ_STATE
		try {
			// On a fresh install TABLE_MAG has no MAG_READ_STATE yet, so this succeeds. When
			// reached from onUpgrade, the column was already added there, so this throws and is
			// only logged.
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_READ_STATE' VARCHAR DEFAULT(-1)");
			YokaLog.i(TAG, "为TABLE_MAG添加字段MAG_READ_STATE添加成功");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_READ_STATE出错已有重复列名");
		}

		// 允许多个数据库访问
		db.setLockingEnabled(false);
	}

	/**
	 * Runs the migration only while the flag written by onUpgrade is true. It first marks every
	 * magazine's hide state and then converts create times. On success it clears the flag so the
	 * migration happens once; on failure the flag stays and the next call retries. For example, a
	 * 2→8 upgrade sets the flag, and the first call after that does the work.
	 */
	public void upgradeOldVersionData() {
		// 查询是否需要升级
		SharedPreferences settings = mContext.getSharedPreferences("updateDatabaseVisionSharedPreferences",
				Context.MODE_PRIVATE);
		if (settings != null) {
			String upgradeKey = "updateVisionDatabase";
			boolean needsUpgrade = settings.getBoolean(upgradeKey, false);
			// 需要升级
			if (needsUpgrade) {
				MagazineDBUtil mDb = MagazineDBUtil.getInstance(mContext);
				boolean isUpdateSuccess = mDb.updateAllMagHideState(true);
				if (isUpdateSuccess) {
					long pTime = System.currentTimeMillis();
					// Reached only if the hide-state update succeeded, so a failure there skips
					// the time conversion and leaves the flag set.
					isUpdateSuccess = mDb.updateAllMagCreateTimeConverse();
					YokaLog.i(TAG, "upgradeOldVersionData cost time ==" + (System.currentTimeMillis() - pTime) + " 毫秒");
				}
				if (isUpdateSuccess) {
					YokaLog.i(TAG, "upgradeOldVersionData success  ");
					Editor localEditor = settings.edit();
					// clear() removes every key in this preferences file, not only the upgrade
					// flag.
					localEditor.clear();
					localEditor.commit();
				} else {
					System.out.println("upgradeOldVersionData fail  ");
					YokaLog.e(TAG, "upgradeOldVersionData fail  ");
				}
			}// end 需要升级
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Called on every upgrade before any schema change, whatever the old version is.
		LoadMagazineStoreData.setHasData(true, mContext);
		YokaLog.w(TAG,
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// 旧版本(<3)数据库标记为需要升级数据
		if (newVersion > oldVersion && oldVersion < 3) {
			SharedPreferences settings = mContext.getSharedPreferences("updateDatabaseVisionSharedPreferences",
					Context.MODE_PRIVATE);
			Editor localEditor = settings.edit(); // 获取编辑器
			String upgradeKey = "updateVisionDatabase";
			localEditor.putBoolean(upgradeKey, true);
			localEditor.commit(); // 提交修改
			YokaLog.i(TAG, "write need to update vision<3 database");
		}

		// onUpgrade中添加列
		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_MEDIA_HOT_POINT_DATA' VARCHAR");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_MEDIA_HOT_POINT_DATA出错已有重复列名");
		}

		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_HIDE' INTEGER");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_HIDE出错已有重复列名");
		}

		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_MEDIA_TEL_DATA' VARCHAR");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_MEDIA_TEL_DATA出错已有重复列名");
		}

		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_MEDIA_MAP_DATA' VARCHAR");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_MEDIA_MAP_DATA出错已有重复列名");
		}

		try {
			// Existing rows receive 831 as the default value for this new column.
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_CUSTOME_ID' VARCHAR DEFAULT(831)");
			YokaLog.i(TAG, "为TABLE_MAG添加字段MMAG_CUSTOME_ID添加成功");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MMAG_CUSTOME_ID出错已有重复列名");
		}

		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_MEDIA_VIDEO_DATA' VARCHAR");
			YokaLog.i(TAG, "为TABLE_MAG添加字段MMAG_CUSTOME_ID添加成功");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MMAG_CUSTOME_ID出错已有重复列名");
		}

		// TABLE_MAG中加字段MAG_READ_STATE
		try {
			db.execSQL("ALTER TABLE 'TABLE_MAG' ADD COLUMN 'MAG_READ_STATE' VARCHAR DEFAULT(-1)");
			YokaLog.i(TAG, "为TABLE_MAG添加字段MAG_READ_STATE添加成功");
		} catch (Exception ex) {
			YokaLog.d(TAG, "为TABLE_MAG添加字段MAG_READ_STATE出错已有重复列名");
		}

		// Runs last: CREATE TABLE IF NOT EXISTS leaves existing tables untouched and creates any
		// table that is still missing.
		onCreate(db);
	}

	/**
	 * Exceptions are swallowed, so on failure db keeps its previous value, which may be null or a
	 * handle opened earlier.
	 */
	public void WritableDatabase() {
		try {
			db = this.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ReadableDatabase() {

		// Unlike WritableDatabase, a failure to open propagates to the caller.
		db = this.getReadableDatabase();

	}

}
