/*
 * Static helpers shared by the shelf tests. put writes the starting data and must run before open;
 * ShelfJob calls it before each test. open starts the tab frame, waits for the store tab and
 * switches to the shelf tab. rows, row and texts turn visible views into bracketed text strings,
 * which the tests compare with expected strings. mag and fetch set one magazine's database state
 * and put its image files on disk.
 */
package com.calnelor.magazine.mymags;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.LoadMagazineStoreData;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.GroupInfo;
import com.calnelor.magazine.entities.MagInfo;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.utils.PullXmlUtil;

/**
 * Puts the shelf's magazines in place as the download leaves them: the catalogue from the stub
 * server through the app's own parser and database, then 1001 (group 831) and 1003 (832)
 * downloaded and read, 1005 (833) downloading (3 of 7 pages, queued, unread), files fetched from
 * the stub server.
 */
public class Shelf {

    @SuppressWarnings("unchecked")
    public static void put() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With null as its second argument, the parser's result map holds the group list under
        // listMagazineGroup and per-group magazine lists under listGroupInfo. Each group's
        // magazines are inserted under that group's customer id.
        HashMap<String, Object> data = PullXmlUtil.listAllGroupMaglist(app, null);
        GroupDBUtil.getInstance(app).insert((List<MagazineGroup>) data.get("listMagazineGroup"));
        for (GroupInfo g : (List<GroupInfo>) data.get("listGroupInfo")) {
            MagazineDBUtil.getInstance(app).insert(g.getMaglist(), g.getCustomerId());
        }
        LoadMagazineStoreData.setHasData(true, app);
        // The arguments are id, click state, total pages, pages fetched and read flag; 1005 is
        // state 0 with 3 of 7 pages and is unread.
        mag("1001", 1, 10, 10, "1");
        mag("1003", 1, 9, 9, "1");
        mag("1005", 0, 7, 3, "0");
        // Putting 1005 in the download queue makes it a pending download.
        DownloadManagerDBUtil.getInstance(app).insert("1005");
        // the download service the app's start asks for would finish 1005: it stays interrupted
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /** The shelf as the app shows it: the frame's 我的杂志 button brings up its tab. */
    public static MyMagazineActivityNews open(Host host) {
        TabActivity main = (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
        // the frame resumes the download queue: 1005 stays interrupted
        while (shadowOf(host.app).getNextStartedService() != null) {
        }
        // the store tab shows first and reloads the catalogue (the groups' order with it)
        ViewGroup store = (ViewGroup) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.linearLayout);
        // The loop waits up to 100 rounds of 100 ms for the store layout to hold at least two
        // children. It goes on silently if that never happens.
        for (int t = 0; t < 100 && store.getChildCount() < 2; t++) {
            host.run(100);
        }
        main.findViewById(R.id.my_magazines).performClick();
        // The cast holds only if the shelf button made the shelf tab current.
        return (MyMagazineActivityNews) main.getLocalActivityManager().getCurrentActivity();
    }

    public static String rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        return rows(list.getAdapter(), list);
    }

    /** The shelf's rows expected for the read ones, groups in the database's order (GROUP_TIME). */
    public static String groupRows(List<String> only) {
        // For example, with only = [时装搭配, 美容护肤] this gives two lines, one per group, in the order
        // queryAllUsefulGroup returns them. Each line holds the 2013年第5期 issue marked read.
        StringBuilder b = new StringBuilder();
        for (MagazineGroup g : GroupDBUtil.getInstance(RuntimeEnvironment.getApplication()).queryAllUsefulGroup()) {
            if (only.contains(g.getName())) {
                b.append('[').append(g.getName()).append("][2013年第5期][阅读]\n");
            }
        }
        return b.toString();
    }

    /** The shown row whose section header names this group. */
    public static View row(Activity a, String group) {
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        // Only the child views the list has laid out are searched, and the first one whose text
        // starts with the group's name wins. null means no such row, which ShelfRulesTest uses for
        // a group with nothing left.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new StringBuilder()).startsWith("[" + group + "]")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static void back(Activity a) {
        // Only the key-down is delivered, straight to the activity's onKeyDown, and no key-up
        // follows.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void mag(String id, int state, int pages, int got, String read) throws Exception {
        MagazineDBUtil db = MagazineDBUtil.getInstance(RuntimeEnvironment.getApplication());
        MagInfo m = new MagInfo();
        m.setId(id);
        m.setClickState(state);
        m.setNumPage(pages);
        m.setPagesCount(got);
        // The same MagInfo carries state, page count and pages fetched into three separate
        // updates, and the read flag is set by id.
        db.updateButtonState(m);
        db.updatePageNum(m);
        db.updatePagesCount(m);
        db.changeReadState(id, read);
        // The cover is fetched, then the pages p_001 up to the number fetched. For example, got =
        // 3 gives cover_snapshot, p_001, p_002 and p_003, four files.
        fetch(id, "cover_snapshot");
        for (int p = 1; p <= got; p++) {
            fetch(id, String.format("p_%03d", p));
        }
    }

    static void fetch(String id, String name) throws Exception {
        File f = new File(Directory.MAGAZINES + "/" + id + "/" + name + ".jpg");
        // mkdirs creates the magazine's folder under Directory.MAGAZINES before the copy.
        f.getParentFile().mkdirs();
        try (InputStream in = new URL("http://images.example/iphonefashion/" + id + "/images/" + name + ".jpg").openStream()) {
            // REPLACE_EXISTING lets a second fetch overwrite the file, and the stream is closed by
            // the try block.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The texts of every row the adapter makes (shown views only), row by row. */
    public static String rows(ListAdapter a, ViewGroup parent) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is built fresh with no view to reuse, so items below the visible area are
            // included too.
            texts(a.getView(i, null, parent), b);
            b.append('\n');
        }
        return b.toString();
    }

    public static String texts(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, and TextViews
        // with empty text add nothing. For example, a layout holding "A", "" and "B" gives
        // "[A][B]". The whole buffer is returned, so callers pass a new builder.
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append('[').append(((TextView) v).getText()).append(']');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), out);
                }
            }
        }
        return out.toString();
    }
}
