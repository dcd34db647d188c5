/*
 * Keeps, for each date string, the ids of the items the user has read. The in-memory map is filled
 * from a SharedPreferences JSON string when the singleton is built and written back by saveData.
 * getInstance creates one shared object; saveData writes, empties the map and drops the singleton,
 * so the next getInstance reloads from storage. Marks made after load live only in memory until
 * saveData runs, and clearCache alone discards them.
 */
package com.calnelor.magazine.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyReadStateRecord {

	private static final String READ_IDS = "READ_STATE_IDS";

	private static final String PREFENCE = "DAILY_READ_STATE_FILE";

	private static final String TAG = "DailyReadStateRecord";

	private Context context;

	/**
	 * Maps a date to its read ids in the order they were marked; setMarkRead keeps each id at most
	 * once per date.
	 */
	private HashMap<String, ArrayList<Integer>> idsCache = new HashMap<String, ArrayList<Integer>>();

	static DailyReadStateRecord instance;

	private DailyReadStateRecord(Context context) {
		this.context = context;
		setFileToCache();
	}

	/**
	 * Only the first caller's context is kept, until clearCache resets the instance.
	 */
	public static DailyReadStateRecord getInstance(Context context) {
		if (instance == null) {
			synchronized (DailyReadStateRecord.class) {
				if (instance == null) {
					instance = new DailyReadStateRecord(context);
				}
			}
		}
		return instance;
	}

	/**
	 * A repeated id for the same date is ignored; putting the list back at the next step stores
	 * the same list object again.
	 */
	public void setMarkRead(String date, int id) {
		ArrayList<Integer> ids = idsCache.get(date);
		if (ids != null) {
			if (ids.contains(id)) {
				return;
			} else {
				ids.add(id);
				idsCache.put(date, ids);
			}
		} else {
			ArrayList<Integer> newIds = new ArrayList<Integer>();
			newIds.add(id);
			idsCache.put(date, newIds);
		}
	}

	/**
	 * Returns the cached list itself, so a caller who changes it also changes what will be saved.
	 */
	public ArrayList<Integer> getMarkIdsByDate(String date) {
		ArrayList<Integer> list;
		if (idsCache != null) {
			list = idsCache.get(date);
			if (list != null) {
				return list;
			} else {
				return null;
			}
		}
		return null;
	}

	private void setCacheToFile() {
		// With an empty cache nothing is written, so a previously stored string stays unchanged.
		if (idsCache == null || idsCache.isEmpty() == true) {
			return;
		}
		Set<String> keys = idsCache.keySet();
		JSONObject jsonObject = new JSONObject();
		for (String key : keys) {
			JSONArray jsonArray = new JSONArray();
			ArrayList<Integer> ids = idsCache.get(key);
			for (Integer id : ids) {
				if (id != null) {
					jsonArray.put(id);
				}
			}
			try {
				jsonObject.put(key, jsonArray);
			} catch (JSONException e) {
			}
		}

		// Everything is stored as one JSON object keyed by date with an id array per key; commit
		// writes synchronously.
		context.getSharedPreferences(PREFENCE, Context.MODE_PRIVATE).edit()
				.putString(READ_IDS, jsonObject.toString()).commit();
	}

	private void setFileToCache() {

		String idsFile = context.getSharedPreferences(PREFENCE,
				Context.MODE_PRIVATE).getString(READ_IDS, null);

		// A JSONException stops the load, and dates read before it stay in the cache.
		try {
			if (idsFile != null) {
				JSONObject jsonObject = new JSONObject(idsFile);
				String date;
				JSONArray jsonArray;
				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					date = iterator.next();
					jsonArray = (JSONArray) jsonObject.get(date);
					ArrayList<Integer> ids = new ArrayList<Integer>();
					for (int i = 0; i < jsonArray.length(); i++) {
						ids.add(jsonArray.getInt(i));
					}
					idsCache.put(date, ids);
				}
			}
		} catch (JSONException e) {
		}
	}

	/** 保存数据时调用 */
	public synchronized void saveData() {
		YokaLog.w(TAG, "\u6bcf\u65e5\u7cbe\u534eItem\u5df2\u8bfb\u72b6\u6001 , \u6b63\u5728\u8f6c\u5165\u6587\u4ef6\u5b58\u50a8\u4e2d...");
		DailyReadStateRecord dr = getInstance(context);
		dr.setCacheToFile();
		// This empties the map and nulls the singleton, so this object holds nothing afterwards
		// and callers must obtain a fresh instance.
		clearCache();
	}

	/**
	 * 清空缓存并重置单例
	 * 
	 */
	public void clearCache() {
		// This discards unsaved marks; only saveData writes them out first.
		idsCache.clear();
		instance = null;
	}

}
