/*
 * Maps content URIs under one authority onto two database helpers: the magazine list URI goes to
 * MagazineDBUtil and a numbered download URI goes to DownloadManagerDBUtil. onCreate fetches both
 * singletons, which query and update then use. Only query and update reach the database; insert
 * always returns null and delete always reports zero rows. URIs that match but have no branch give
 * a null cursor or zero updates instead of an error.
 */
package com.calnelor.magazine.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;

public class DownloadContentProvider extends ContentProvider {

	/**
	 * Both content URIs and every matcher pattern are built from this exact string, so all three
	 * must stay in step.
	 */
	public static final String AUTHORITY = "com.calnelor.magzine.download";// 定义授权标志
	public static final int MAGAZINE = 1;
	public static final int MAGAZINE_ID = 2;
    
	public static final int DOWNLOAD = 3;
	public static final int DOWNLOAD_ID = 4;
	public static final String MAGAZINE_TYPE = "vnd.android.cursor.dir/magazine";
	public static final String MAGAZINE_TYPE_ITEM = "vnd.android.cursor.item/magazine";
	
	public static final String DOWNLOAD_TYPE = "vnd.android.cursor.dir/downloadmaganger";
	public static final String DOWNLOAD_TYPE_ITEM = "vnd.android.cursor.item/downloadmaganger";
	
	public static final String INSERT_START_URI = "start";
	public static final String INSERT_FINISH_URI = "finish";
	public static final String MY_MAGAZINE_ACT = "my_magazine_act";
	
	// 创建一个Uri，其中parse中就是URI的字符串形式。
	public static final Uri MAGAZINE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + "magazine");
	// 创建一个Uri，其中parse中就是URI的字符串形式。
	public static final Uri DOWNLOAD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + "downloadmaganger");
    
	/**
	 * NO_MATCH makes any unregistered URI match as -1, which falls to the default branch of each
	 * switch.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	//初始化UriMatcher对象。这里有四个数据类型。
	static {
		
		uriMatcher.addURI(AUTHORITY, "magazine", MAGAZINE); // 向UriMather注册URI
		// The # pattern matches only a numeric last path segment.
		uriMatcher.addURI(AUTHORITY, "magazine/#", MAGAZINE_ID);
		
		uriMatcher.addURI(AUTHORITY, "downloadmaganger", DOWNLOAD); // 向UriMather注册URI
		uriMatcher.addURI(AUTHORITY, "downloadmaganger/#", DOWNLOAD_ID); 
		
	}
	
	public MagazineDBUtil magDbInstance;
	public DownloadManagerDBUtil downloadMagagerUtil;
	/**
	 * Nothing is removed; every call reports zero rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		//声明一个返回值为int的变量
		int delNums = 0;
		return delNums;
	}
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MAGAZINE:
			return MAGAZINE_TYPE;
		case MAGAZINE_ID:
			return MAGAZINE_TYPE_ITEM;
		
		case DOWNLOAD:
			return DOWNLOAD_TYPE;
		case DOWNLOAD_ID:
			return DOWNLOAD_TYPE_ITEM;
		default:
			// Unlike query and update, an unknown URI here throws instead of returning an empty
			// result.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	//getContext()拿到的 Context对象是ContentProvider的全局Context对象。
	@Override
	public boolean onCreate() {
		// If another component already created these singletons, they are returned as they are,
		// built on that component's Context.
		magDbInstance = MagazineDBUtil.getInstance(getContext());
		downloadMagagerUtil= DownloadManagerDBUtil.getInstance(getContext());
		return false;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		//声明一个游标对象
		Cursor cursor = null;
		//进行URI类型的匹配
		switch (uriMatcher.match(uri)) {
		case MAGAZINE:
			// The whole URI plus the caller's projection, selection and sort are passed through
			// unchanged.
			cursor = magDbInstance.queryData(uri, projection, selection, selectionArgs, sortOrder);
			break;
		// A numbered magazine URI, the plain download list URI and unmatched URIs all leave the
		// cursor null.
		case MAGAZINE_ID:
			break;
		case DOWNLOAD_ID:
			cursor = downloadMagagerUtil.queryData(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
       //声明修改记录条数
		int updateNums = 0;
	   //匹配URI类型
		switch (uriMatcher.match(uri)) {
		case MAGAZINE:
			// DownloadImageService sends its magazine updates to MAGAZINE_CONTENT_URI with
			// MAG_ID=?, so they arrive here.
			updateNums = magDbInstance.updateData(uri, values, selection,
					selectionArgs);
			break;
		case MAGAZINE_ID:
			break;
		// Only numbered download URIs are updated; the plain download URI changes nothing and
		// returns 0.
		case DOWNLOAD_ID:
			updateNums = downloadMagagerUtil.updateData(uri, values, selection,
					selectionArgs);
			break;
		}
		return updateNums;
	}
}
