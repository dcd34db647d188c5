/*
 * Gathers the names and SQL text behind the app's SQLite storage, plus a few preference keys.
 * Plain string constants name tables and columns, and the CREATE TABLE IF NOT EXISTS statements
 * are built from them by concatenation when the class loads, wrapping each column name in square
 * brackets, so changing a column constant changes every statement that uses it. Each ALTER TABLE
 * statement adds one column to TABLE_MAG and fails if that column is already there.
 */
package com.calnelor.magazine.common;

/**
 * 
 * @ClassName: Constant
 * 
 * @Description: 存放常用的静态量
 * 
 */
public class Constant {
	/**
	 * These daily news keys are also the column names used in CREATE_TABLE_DAILY_NEWS_SENTENCE.
	 */
	public final static String DAILY_NEWS_ID = "DAILY_NEWS_ID";
	public final static String DAILY_NEWS_DATE = "DAILY_NEWS_DATE";
	public final static String DAILY_NEWS_IMAGE_URL = "DAILY_NEWS_IMAGE_URL";
	public final static String DAILY_NEWS_IMAGE_HEIGHT = "DAILY_NEWS_IMAGE_HEIGHT";
	public final static String DAILY_NEWS_IMAGE_WIDTH = "DAILY_NEWS_IMAGE_WIDTH";

	public final static String DOWNLOAD_MANAGER = "DOWNLOAD_MANAGER";
	public final static String DOWNLOAD_MAG_ID = "DOWNLOAD_MAG_ID";
	public final static String DOWNLOAD_TIME = "DOWNLOAD_TIME";

	/**
	 * Two primary key names are in use: _ID ("_id") in the magazine, chapter and bookmark tables,
	 * and ID in the daily news, download, group and log tables.
	 */
	public final static String _ID = "_id";
	public final static String ID = "ID";
	/**
	 * CHAPTER_MAG_ID and BM_MAG_ID hold this same string, so the chapter and bookmark tables have
	 * a column named exactly like the one in TABLE_MAG.
	 */
	public final static String MAG_ID = "MAG_ID";
	public final static String MAG_HIDE = "MAG_HIDE";
	public final static String MAG_CUSTOME_ID = "MAG_CUSTOME_ID";
	public final static String MAG_TITLE = "MAG_TITLE";
	public final static String MAG_VERSION = "MAG_VERSION"; /* 刊号 */
	public final static String MAG_CATEGORY = "MAG_CATEGORY";
	public final static String MAG_COVER_IMG_ID = "MAG_COVER_IMG_ID";
	public final static String MAG_CONTENT = "MAG_CONTENT";
	public final static String MAG_NUM_PAGES = "MAG_NUM_PAGES";
	public final static String MAG_CLICK_STATE = "MAG_CLICK_STATE";
	public static final String MAG_PAGES_COUNT = "MAG_PAGES_COUNT";
	public final static String MAG_CONTENTS_IMG_ID = "MAG_CONTENTS_IMG_ID";
	public final static String MAG_MEDIA_HOT_POINT_DATA = "MAG_MEDIA_HOT_POINT_DATA";
	public final static String MAG_MEDIA_TEL_DATA = "MAG_MEDIA_TEL_DATA";
	public final static String MAG_MEDIA_MAP_DATA = "MAG_MEDIA_MAP_DATA";
	public final static String MAG_MEDIA_VIDEO_DATA = "MAG_MEDIA_VIDEO_DATA";
	public static final String MAG_READ_STATE = "MAG_READ_STATE";

	public final static String DB_NAME = "AndroidMagazineDB";
	public static final int DB_VERSION = 8;

	public static final String TABLE_MAG_NAME = "TABLE_MAG";
	public static final String TABLE_DAILY_NEWS = "TABLE_DAILY_NEWS";
	public static final String TABLE_GROUP = "TABLE_GROUP";

	public static final String GROUP_NAME = "GROUP_NAME";
	public static final String GROUP_ICON_URL = "GROUP_ICON_URL";
	public static final String GROUP_CUSTOME_ID = "GROUP_CUSTOME_ID";
	public static final String GROUP_HIDE = "GROUP_HIDE";
	public static final String GROUP_TIME = "GROUP_TIME";
	public static final String GROUP_MAG_URL = "GROUP_MAG_URL";

	public static final String GROUPS = "groups";

	public static final String CHAPTER_MAG_ID = "MAG_ID";
	public static final String CHAPTER_CHAPTER_NAME = "CHAPTER_NAME";
	public static final String CHAPTER_CHAPTER_INDEX = "CHAPTER_INDEX";
	public static final String CHAPTER_CHAPTER_NO = "CHAPTER_NO";
	/**
	 * The column this names is CHAPTER_COVER_IMG_ID, not the constant's own name.
	 */
	public static final String CHAPTER_MAG_COVER_IMG_ID = "CHAPTER_COVER_IMG_ID";

	public static final String TABLE_CHAPTER_NAME = "TABLE_CHAPTER";
	/**
	 * Every column except _id is NOT NULL ON CONFLICT FAIL: an insert missing, say, CHAPTER_NAME
	 * stops that statement with an error, but rows the same statement already changed stay changed
	 * and the transaction is not rolled back. SQLite gives the VINTEGER column integer affinity
	 * because its type name contains INT.
	 */
	public static final String TABLE_CHAPTER_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_CHAPTER_NAME
			+ "("
			+ "["
			+ _ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "["
			+ CHAPTER_MAG_ID
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ CHAPTER_CHAPTER_NAME
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ CHAPTER_CHAPTER_INDEX
			+ "] INTEGER NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ CHAPTER_CHAPTER_NO
			+ "] VINTEGER NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ CHAPTER_MAG_COVER_IMG_ID
			+ "] VARCHAR NOT NULL ON " + "CONFLICT FAIL" + ")";

	public static final String MAG_CREATE_TIME = "MAG_CREATE_TIME";
	/**
	 * Five text columns are required (MAG_ID, MAG_TITLE, MAG_CATEGORY, MAG_COVER_IMG_ID,
	 * MAG_CONTENT); the rest are optional, with MAG_CLICK_STATE defaulting to -1 and the page
	 * counts, create time and MAG_HIDE to 0. MAG_READ_STATE is not among these columns;
	 * ADD_TABLE_MAG_COLUMN_MAG_READ_STATE is the only statement here that creates it.
	 */
	public static final String TABLE_MAG_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_MAG_NAME
			+ "("
			+ "["
			+ _ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "["
			+ MAG_ID
			+ "] VARCHAR NOT NULL ON " + "CONFLICT FAIL,"
			+ "["
			+ MAG_TITLE
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ MAG_VERSION
			+ "] VARCHAR,"
			+ "["
			+ MAG_CATEGORY
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ MAG_COVER_IMG_ID
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ MAG_CONTENT
			+ "] VARCHAR NOT NULL ON " + "CONFLICT FAIL,"
			+ "["
			+ MAG_NUM_PAGES
			+ "] INTEGER DEFAULT (0),"
			+ "["
			+ MAG_CONTENTS_IMG_ID
			+ "] VARCHAR,"
			+ "["
			+ MAG_CLICK_STATE
			+ "] INTEGER DEFAULT (-1),"
			+ // 杂志点击状态
			"["
			+ MAG_PAGES_COUNT
			+ "] INTEGER DEFAULT (0),"
			+ "["
			+ MAG_CREATE_TIME
			+ "] LONG DEFAULT (0),"
			+ "["
			+ MAG_HIDE
			+ "] INTEGER DEFAULT (0),"
			+ "["
			+ MAG_MEDIA_HOT_POINT_DATA
			+ "] VARCHAR,"
			+ "["
			+ MAG_MEDIA_TEL_DATA
			+ "] VARCHAR,"
			+ "["
			+ MAG_MEDIA_MAP_DATA
			+ "] VARCHAR,"
			+ "["
			+ MAG_MEDIA_VIDEO_DATA + "] VARCHAR," +
			// 自定义ID
			"["
			+ MAG_CUSTOME_ID + "] VARCHAR " + " )";
	/**
	 * DAILY_NEWS_ID, DAILY_NEWS_DATE and DAILY_NEWS_IMAGE_URL are each UNIQUE, so a second row
	 * with an existing date or URL is rejected; because DAILY_NEWS_ID defaults to -1, two inserts
	 * that both leave it out also collide on it.
	 */
	public static final String CREATE_TABLE_DAILY_NEWS_SENTENCE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DAILY_NEWS
			+ "("
			+ "["
			+ ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+
			// 本地生成，自增长
			"["
			+ DAILY_NEWS_ID
			+ "] INTEGER NOT NULL DEFAULT(-1) UNIQUE,"
			+ // 日报新闻ID
			"["
			+ DAILY_NEWS_DATE
			+ "] VARCHAR NOT NULL UNIQUE,"
			+ // 日期
			"["
			+ DAILY_NEWS_IMAGE_URL
			+ "] VARCHAR NOT NULL UNIQUE,"
			+ // 图片
			// URL
			"["
			+ DAILY_NEWS_IMAGE_HEIGHT
			+ "] INTEGER NOT NULL DEFAULT(0),"
			+ // 图片 高
			"[" + DAILY_NEWS_IMAGE_WIDTH + "] INTEGER NOT NULL DEFAULT(0)" + // 图片
																				// 宽
			")";

	/**
	 * DOWNLOAD_MAG_ID carries no uniqueness rule, so one magazine id can be recorded several
	 * times; DOWNLOAD_TIME defaults to 0 when omitted.
	 */
	public static final String CREATE_TABLE_DOWNLOAD_MANAGER_SENTENCE = "CREATE TABLE IF NOT EXISTS "
			+ DOWNLOAD_MANAGER
			+ "("
			+ "["
			+ ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "["
			+ DOWNLOAD_MAG_ID
			+ "] VARCHAR NOT NULL,"
			+ "["
			+ DOWNLOAD_TIME
			+ "] LONG DEFAULT (0)" + ")";

	/**
	 * GROUP_CUSTOME_ID is UNIQUE and, with GROUP_NAME and GROUP_MAG_URL, required; the icon URL is
	 * optional, while GROUP_HIDE and GROUP_TIME default to 0.
	 */
	public static final String CREATE_TABLE_GROUP_SENTENCE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_GROUP
			+ "("
			+ "["
			+ ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+
			// 本地生成，自增长
			"["
			+ GROUP_NAME
			+ "] VARCHAR NOT NULL,"
			+ // 栏目名称
			"["
			+ GROUP_CUSTOME_ID
			+ "] VARCHAR NOT NULL UNIQUE,"
			+ // 自定义ID
			"["
			+ GROUP_ICON_URL
			+ "] VARCHAR ,"
			+ // 栏目图标Url
			"["
			+ GROUP_HIDE
			+ "] INTEGER DEFAULT (0),"
			+ "["
			+ GROUP_TIME
			+ "] LONG DEFAULT (0),"
			+ // 获取栏目的时间
			"["
			+ GROUP_MAG_URL
			+ "] VARCHAR NOT NULL" + // 获取该栏目下杂志的接口
			")";

	public static final String TABLE_BOOKMARK_NAME = "TABLE_BOOKMARK";
	public static final String BM_MAG_ID = "MAG_ID";
	public static final String BM_MAG_INDEX = "MAG_INDEX";
	public static final String BM_MAG_IMG_ID = "MAG_IMG_ID";
	public static final String BM_MAG_TITLE = "MAG_TITLE";
	public static final String BM_MARK_CONTENT = "MARK_CONTENT";
	public static final String BM_MARK_TIME = "MARK_TIME";
	/**
	 * All six data columns are required with ON CONFLICT FAIL, as in the chapter table; MARK_TIME
	 * has text affinity, so ordering by it compares strings rather than numbers.
	 */
	public static final String TABLE_BOOKMARK_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_BOOKMARK_NAME
			+ "("
			+ "["
			+ _ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "["
			+ BM_MAG_ID
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ BM_MAG_INDEX
			+ "] INTEGER NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ BM_MAG_IMG_ID
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ BM_MAG_TITLE
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ BM_MARK_TIME
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+ "["
			+ BM_MARK_CONTENT
			+ "] VARCHAR NOT NULL ON " + "CONFLICT FAIL" + ")";

	/***************************************** LOG *****************************************/
	// 数据库升级所置标志
	public static final String Update_Database_Vision_SharedPreferences = "updateDatabaseVisionSharedPreferences";
	public static final String UPDATE_VISION_1_DATA = "updateVisionDatabase";
	public static final String LOG_FILE_PATH = "LOG_FILE_PATH";
	public static final String LOG_UPLOAD_STATE = "LOG_UPLOAD_STATE";
	public static final String TABLE_LOG = "TABLE_LOG";
	/**
	 * Both the file path and the integer upload state are required, so each log row must carry a
	 * state from the moment it is inserted.
	 */
	public static final String CREATE_TABLE_LOG_SENTENCE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_LOG
			+ "("
			+ "["
			+ ID
			+ "] INTEGER PRIMARY KEY AUTOINCREMENT,"
			+
			// 本地生成，自增长
			"["
			+ LOG_FILE_PATH
			+ "] VARCHAR NOT NULL ON "
			+ "CONFLICT FAIL,"
			+
			// 日志文件路径
			"["
			+ LOG_UPLOAD_STATE
			+ "] INTEGER NOT NULL ON "
			+ "CONFLICT FAIL" + ")"; // 上传状态

	/***************************************** UPDATE ******************************************/
	// 数据库升级动作：添加MAG_MEDIA_HOT_POINT_DATA/MAG_MEDIA_TEL_DATA/
	// MAG_MEDIA_MAP_DATA/ MAG_MEDIA_VIDEO_DATA 四个字段
	public static final String ADD_TABLE_MAG_COLUMN_MAG_MEDIA_HOT_POINT_DATA = "ALTER TABLE "
			+ "'" + TABLE_MAG_NAME + "' ADD COLUMN '" + MAG_MEDIA_HOT_POINT_DATA
			+ "' VARCHAR";
	/**
	 * ALTER TABLE ADD COLUMN errors when the column exists, and TABLE_MAG_CREATE already includes
	 * all four media columns, so these statements apply only to a TABLE_MAG built without them;
	 * the single-quoted names are accepted by SQLite as identifiers here.
	 */
	public static final String ADD_TABLE_MAG_COLUMN_MAG_MEDIA_TEL_DATA = "ALTER TABLE "
			+ "'" + TABLE_MAG_NAME + "' ADD COLUMN '" + MAG_MEDIA_TEL_DATA
			+ "' VARCHAR";
	public static final String ADD_TABLE_MAG_COLUMN_MAG_MEDIA_MAP_DATA = "ALTER TABLE "
			+ "'" + TABLE_MAG_NAME + "' ADD COLUMN '" + MAG_MEDIA_MAP_DATA
			+ "' VARCHAR";
	public static final String ADD_TABLE_MAG_COLUMN_MAG_MEDIA_VIDEO_DATA = "ALTER TABLE "
			+ "'" + TABLE_MAG_NAME + "' ADD COLUMN '" + MAG_MEDIA_VIDEO_DATA
			+ "' VARCHAR";

	// 数据库升级动作：添加MAG_READ_STATE字段（杂志音频阅读状态）
	public static final String ADD_TABLE_MAG_COLUMN_MAG_READ_STATE = "ALTER TABLE "
			+ "'"
			+ TABLE_MAG_NAME
			+ "' ADD COLUMN '"
			+ MAG_READ_STATE
			+ "' VARCHAR DEFAULT(-1)";

	/**
	 * Rows already present when this runs read the given default for MAG_CUSTOME_ID, whereas
	 * TABLE_MAG_CREATE declares that column with no default, so a freshly created table leaves it
	 * null when an insert omits it.
	 */
	public static final String ADD_TABLE_MAG_COLUMN_MAG_CUSTOME_ID = "ALTER TABLE "
			+ "'"
			+ TABLE_MAG_NAME
			+ "' ADD COLUMN '"
			+ MAG_CUSTOME_ID
			+ "' VARCHAR DEFAULT(831)";
			
	/**
	 * Declared without a default, so existing rows read MAG_HIDE as null after this runs, whereas
	 * a table built from TABLE_MAG_CREATE defaults it to 0.
	 */
	public static final String ADD_TABLE_MAG_COLUMN_MAG_HIDE = "ALTER TABLE " + 
			"'"
			+ TABLE_MAG_NAME
			+ "' ADD COLUMN '"
			+ MAG_HIDE
			+ "' INTEGER";
			
			
	public static final String APP_CURRENT_TIME = "CurrentTime";

	public static final String APP_CURRENT_TIME_SharedPreferences_NAME = "appCurrentTime";

}
