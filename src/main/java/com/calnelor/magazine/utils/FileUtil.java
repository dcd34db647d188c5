/*
 * Static file helpers: write a string as UTF-8 to a path after creating any missing parent
 * directories, check whether a path exists, delete a directory tree or only its contents, and turn
 * a slash-separated date string into zero-padded year, month and day strings held in YokaDate.
 * Errors while writing or parsing are logged and not thrown, so callers get no signal beyond a
 * null date.
 */
package com.calnelor.magazine.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 文件操作工具类
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * 创建文件(包括父目录)并写入内容
     */
    public static void createFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // mkdirs creates every missing ancestor. Its result is not checked, so a failure shows
            // up as the IOException from opening the stream below.
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so the content replaces the old bytes
            // instead of being appended.
            fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));
            fos.flush();
        } catch (IOException e) {
            YokaLog.d(TAG, "创建文件出错------>" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * 解析 yyyy/MM/dd HH:mm:ss 形式的日期(只用到日期部分)，无法解析时返回null
     */
    public static YokaDate formatSpecialDate(String listDate) {
        if (listDate == null) {
            return null;
        }
        Date date;
        try {
            // DateFormat.parse reads only as much of the string as the pattern needs, so a
            // trailing time such as " 12:30:00" is ignored. Text that does not start with a valid
            // date throws ParseException.
            date = new SimpleDateFormat("yyyy/MM/dd").parse(listDate);
        } catch (ParseException e) {
            YokaLog.d(TAG, "日期格式错误------>" + listDate);
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        YokaDate yokaDate = new YokaDate();
        yokaDate.year = Num2Str.num2Str("" + calendar.get(Calendar.YEAR), '0', 4);
        // Calendar months are zero-based, hence the +1. For 2014/03/05 this gives month "03" and,
        // after padding, day "05".
        yokaDate.month = Num2Str.num2Str("" + (calendar.get(Calendar.MONTH) + 1), '0', 2);
        yokaDate.day = Num2Str.num2Str("" + calendar.get(Calendar.DAY_OF_MONTH), '0', 2);
        return yokaDate;
    }

    /**
     * 删除文件夹及其中的全部内容
     */
    public static void deleteFolder(String path) {
        deleteFile(new File(path));
    }

    /**
     * 删除文件夹下的全部内容，保留文件夹本身
     */
    public static void deleteAllFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
    }

    /**
     * Works depth-first and removes children before their directory, because File.delete only
     * removes empty directories. listFiles returns null for non-directories or on I/O error, and
     * the null check skips that case.
     */
    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        // The boolean result of delete is not checked.
        file.delete();
    }

    /**
     * 年月日(补零的字符串)，toString为yyyyMMdd
     */
    public static class YokaDate {
        private String year;
        private String month;
        private String day;

        public String getYokaYear() {
            return year;
        }

        public String getYokaMonth() {
            return month;
        }

        public String getYokaDay() {
            return day;
        }

        @Override
        public String toString() {
            return year + month + day;
        }
    }
}
