/*
 * Reads the month and day from timestamps in the yyyy/M/d HH:mm:ss pattern and formats today's
 * date as yyyy-MM-dd, using formatters and one calendar that every call shares.
 */
package com.calnelor.magazine.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间处理类
 * 
 * 
 */
public class DateUtil {
	private static final String TAG = "DateUtil";
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy/M/d HH:mm:ss");
	private static SimpleDateFormat sdf_yyyyMMdd = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static Calendar calendar = new GregorianCalendar();

	/**
	 * Calendar.MONTH counts from 0, hence the +1; a timestamp that fails to parse leaves month at
	 * 0, so the method returns 1.
	 */
	public static int getMonth(String timestamp) {
		int month = 0;
		try {
			calendar.setTime(sdf.parse(timestamp));
			month = calendar.get(Calendar.MONTH);
		} catch (ParseException e) {
			YokaLog.d(TAG, "转换#2007接口下发时间戳时出错getMonth(String ***)");
		}
		return month + 1;
	}

	/**
	 * Returns the day of month, from 1 to 31, or 0 when the timestamp does not parse.
	 */
	public static int getDay(String timestamp) {
		int day = 0;
		try {
			calendar.setTime(sdf.parse(timestamp));
			day = calendar.get(Calendar.DAY_OF_MONTH);
		} catch (ParseException e) {
			YokaLog.d(TAG, "转换#2007接口下发时间戳时出错getDay(String ***)");
		}
		return day;
	}

	public static String getTime() {
		return sdf_yyyyMMdd.format(new java.util.Date());
	}

}
