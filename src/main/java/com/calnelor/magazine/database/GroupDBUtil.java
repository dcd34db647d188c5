/*
 * Stores publisher groups in TABLE_GROUP through the shared DatabaseHelper.db handle and reads
 * them back. insert first marks every stored group hidden (GROUP_HIDE 0). Then, inside one
 * transaction, it updates or adds each incoming group with GROUP_HIDE 1 and a fresh GROUP_TIME, so
 * the rows written in the latest batch are the visible ones. The query methods read that flag
 * back, listing visible rows newest GROUP_TIME first where they sort. Callers share one instance
 * from getInstance, and insert is synchronized so two insert calls on it cannot interleave.
 */
package com.calnelor.magazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.utils.YokaLog;

import java.util.ArrayList;
import java.util.List;

public class GroupDBUtil
{

	private final static String TAG = "GroupDBUtil";

	private DatabaseHelper dbHelper;
	private Context mContext;

	/**
	 * Private so instances come only from getInstance; the context given here is kept for the life
	 * of the singleton.
	 */
	private GroupDBUtil(Context context)
	{
		dbHelper = DatabaseHelper.newInstance(context);
		mContext = context;
	}

	private static GroupDBUtil instance;

	/**
	 * 获取单例
	 */
	public static synchronized GroupDBUtil getInstance(Context context)
	{
		// Only the first call's context is used; later calls return the same object and ignore
		// their argument.
		if (instance == null)
		{
			instance = new GroupDBUtil(context);
		}
		return instance;
	}

	/**
	 * 插入新的groups
	 */
	public synchronized boolean insert(List<MagazineGroup> lists)
	{
		// Null or empty input returns false before anything is written, so existing visibility
		// flags stay as they are.
		if (lists == null || lists.size() == 0)
		{
			return false;
		}

		// 插入新的group之前，先将所有group的GROUP_HIDE全部改为0；
		updateAllMagazineGroupHideInvisible();

		MagazineGroup group;

		ContentValues values;
		long rowId;
		boolean is_success = true;

		dbHelper.WritableDatabase();

		DatabaseHelper.db.beginTransaction();
		try
		{
			// Walks the list from last to first, stamping each group with the current time just
			// before writing it. For [A, B, C], C is stamped first and A last, so A's GROUP_TIME
			// is equal to or later than C's, and the GROUP_TIME DESC queries list A ahead of C
			// when the stamps differ.
			for (int i = lists.size() - 1; i > -1; i--)
			{
				group = lists.get(i);

				group.setHide(1);
				group.setTime(System.currentTimeMillis());

				// 判断新的group是否已经存在，如果存在就更新；如果不存在就新加一条；
				boolean isExist = judgeIsExist(group.getCustomerId());
				// A row with the same GROUP_CUSTOME_ID is overwritten in place; otherwise a new
				// row is added.
				if (!isExist)
				{
					values = createMagazineGroupContentValue(group);
					rowId = DatabaseHelper.db.insert("TABLE_GROUP", null, values);
					// A failed insert (rowId not positive) is only logged; it leaves is_success
					// true, so the method still returns true.
					if (rowId > 0)
					{
						YokaLog.i(TAG, "insert  success  GROUP_CUSTOME_ID=" + group.getCustomerId());
					}
					else
					{
						YokaLog.e(TAG, "insert  fail  GROUP_CUSTOME_ID=" + group.getCustomerId());
					}
				}
				else
				{
					YokaLog.i(TAG, "update  GROUP_CUSTOME_ID=" + group.getCustomerId());
					values = createMagazineGroupContentValue(group);
					String where = "GROUP_CUSTOME_ID" + "=?";
					String[] whereValue = { group.getCustomerId() };
					DatabaseHelper.db.update("TABLE_GROUP", values, where, whereValue);
				}
			}
			// Reached only if no SQLException was thrown; endTransaction in finally then commits,
			// and otherwise it rolls back every write from this loop.
			DatabaseHelper.db.setTransactionSuccessful();
		}
		catch (SQLException ex)
		{
			YokaLog.e(TAG, "DB Error in MagazineGroups transaction" + ex.toString());
			is_success = false;
		}
		finally
		{
			DatabaseHelper.db.endTransaction();
		}

		return is_success;
	}

	/**
	 * 根据customer id 查看这个group是否已经存在
	 * 
	 * @return true存在，false不存在
	 */
	private boolean judgeIsExist(String id)
	{
		// Reports true when at least one row has this customer id; the cursor is closed in finally
		// on both return paths.
		dbHelper.ReadableDatabase();

		Cursor cur = null;

		try
		{
			cur = DatabaseHelper.db.query("TABLE_GROUP", null, "GROUP_CUSTOME_ID" + "=?", new String[] { id }, null, null, null);

			if (cur != null && cur.getCount() > 0)
			{
				YokaLog.i(TAG, "id==" + id + "has exist");
				return true;
			}

			YokaLog.i(TAG, "!!!!" + id + "not  exist");
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}

		return false;
	}

	/**
	 * 将所有的group置为不可见
	 */
	private boolean updateAllMagazineGroupHideInvisible()
	{
		ContentValues values = new ContentValues();
		values.put("GROUP_HIDE", 0);
		// No where clause, so GROUP_HIDE is cleared on every row; true only if at least one row
		// existed to change.
		int n = DatabaseHelper.db.update("TABLE_GROUP", values, null, null);
		if (n > 0)
		{
			YokaLog.i(TAG, "update all group invisible");

			return true;
		}

		return false;
	}

	/**
	 * 创建一个MagazineGroup ContentValues
	 */
	private ContentValues createMagazineGroupContentValue(MagazineGroup group)
	{
		// Carries every column, so an update through these values also replaces the name, URLs,
		// hide flag and time.
		ContentValues values = new ContentValues();

		values.put("GROUP_NAME", group.getName());
		values.put("GROUP_CUSTOME_ID", group.getCustomerId());
		values.put("GROUP_ICON_URL", group.getIconUrl());
		values.put("GROUP_MAG_URL", group.getMagUrl());
		values.put("GROUP_HIDE", group.getHide());
		values.put("GROUP_TIME", group.getTime());

		return values;
	}

	/**
	 * 查询所有可见的group customer id
	 */
	public ArrayList<String> queryAllVisibleGroupCustomerId()
	{
		ArrayList<String> lstGroups = null;

		Cursor cur = DatabaseHelper.db.query("TABLE_GROUP", new String[] { "GROUP_CUSTOME_ID" }, "GROUP_HIDE" + "=?", new String[] { String.valueOf(1) }, null, null, "GROUP_TIME" + " DESC");

		try
		{
			// Returns null, not an empty list, when no visible row exists; rows whose customer id
			// is null or empty are skipped.
			if (cur != null && cur.getCount() > 0)
			{
				lstGroups = new ArrayList<String>();

				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					String customerId = cur.getString(cur.getColumnIndex("GROUP_CUSTOME_ID"));

					if (!TextUtils.isEmpty(customerId))
					{
						lstGroups.add(customerId);
					}

					cur.moveToNext();
				}
			}

		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}

		return lstGroups;
	}

	/**
	 * 查询所有可见的Group customer id 和 time
	 */
	public Cursor queryAllVisibleGroup()
	{
		// The caller owns the returned cursor and must close it; no sort order is requested.
		return DatabaseHelper.db.query("TABLE_GROUP", new String[] { "GROUP_CUSTOME_ID", "GROUP_TIME" }, "GROUP_HIDE" + "=?", new String[] { String.valueOf(1) }, null, null, null);
	}

	/**
	 * 查询所有可用的group信息<br>
	 */
	public List<MagazineGroup> queryAllUsefulGroup()
	{
		List<MagazineGroup> lstGroups = new ArrayList<MagazineGroup>();

		Cursor cur = DatabaseHelper.db.query("TABLE_GROUP", null, null, null, null, null, "GROUP_TIME" + " DESC");

		try
		{
			if (cur != null && cur.getCount() >= 1)
			{
				String customerId;
				String name;
				long hide;
				MagazineGroup group;

				cur.moveToFirst();

				while (!cur.isAfterLast())
				{
					customerId = cur.getString(cur.getColumnIndex("GROUP_CUSTOME_ID"));
					hide = cur.getLong(cur.getColumnIndex("GROUP_HIDE"));

					// Any non-zero GROUP_HIDE counts as visible here; only name and customer id
					// are copied into each group, and an empty table yields an empty list.
					if (hide != 0)
					{
						name = cur.getString(cur.getColumnIndex("GROUP_NAME"));
						group = new MagazineGroup();
						group.setName(name);
						group.setCustomerId(customerId);

						lstGroups.add(group);
					}

					cur.moveToNext();
				}
			}
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}

		return lstGroups;

	}

	/**
	 * 获取group name by customer id
	 */
	public String getNameByCustomer(String customer)
	{
		Cursor cur = null;

		try
		{
			// Returns the name from the first matching row, or null if none matches; the cursor is
			// closed before either return.
			cur = DatabaseHelper.db.query("TABLE_GROUP", null, "GROUP_CUSTOME_ID" + "=?", new String[] { customer }, null, null, null);

			if (cur != null)
			{
				if (cur.moveToFirst())
				{
					return cur.getString(cur.getColumnIndex("GROUP_NAME"));
				}
			}
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}

		return null;
	}

}
