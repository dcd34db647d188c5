/*
 * Launches the app through Host and checks the splash, the database and the start-up requests.
 * WelcomeActivity must come up first and give way to EntranceAdActivity within the run. The app's
 * database must then hold all its tables, and the stub server must have recorded the start-up
 * requests carrying the uuid kept in shared preferences.
 */
package com.calnelor.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calnelor.magazine.activities.EntranceAdActivity;
import com.calnelor.magazine.activities.WelcomeActivity;
import com.calnelor.magazine.application.MagazineApplication;

import stubserver.StubServer;

/** The app's start: MagazineApplication's steps, the start-up requests, then the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StubServerBase {

    @Test
    public void startRunsTheApplicationStepsThenTheSplash() {
        Host host = new Host();
        assertTrue(host.launch() instanceof WelcomeActivity);
        // The splash moves on within this run, so the front activity is the ad screen by the time
        // of the next check.
        host.run(3000);
        assertTrue(host.front() instanceof EntranceAdActivity);

        // Opened read-only, straight from the file the app created, so the test sees only what the
        // app wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("AndroidMagazineDB").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table; the names are collected and then checked one by one.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        for (String t : new String[] {"TABLE_MAG", "TABLE_CHAPTER", "TABLE_BOOKMARK", "TABLE_LOG",
                "TABLE_DAILY_NEWS", "TABLE_GROUP", "DOWNLOAD_MANAGER"}) {
            // The missing table's name is the assertion message.
            assertTrue(t, tables.contains(t));
        }

        // The uuid is read back from preferences and must match the header of the recorded
        // requests below.
        String uuid = host.app.getSharedPreferences(MagazineApplication.SHAREDPREFERENCES, Context.MODE_PRIVATE)
                .getString("uuid", null);
        // The first record under that key; records are maps whose keys carry a "header." or
        // "param." prefix, and an empty record list makes get(0) throw.
        Map<String, String> register = StubServer.records("11").get(0);
        assertEquals(uuid, register.get("header.hu"));
        assertEquals("1001", register.get("header.ha"));
        assertEquals("31.23", StubServer.records("104").get(0).get("param.latitude"));
        assertEquals(uuid, StubServer.records("126").get(0).get("header.hu"));
    }
}
