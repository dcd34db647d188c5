/*
 * Checks the shelf's rules starting from ShelfJob's data. Unread magazines go to the recent
 * section and read ones to their group, two covers to a row. A saved group order is used only when
 * it is complete. Edit mode can be cancelled without deleting anything. The filtered view shows
 * download progress, and an empty shelf points to the store. Some tests change the data through
 * Shelf.mag, the database utilities or the saved preferences before opening the shelf.
 */
package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.MagazineGroup;

/** The shelf's rules: sections and pairs, the saved group order, edit mode without deleting. */
public class ShelfRulesTest extends ShelfJob {

    @Test
    public void unreadGoToRecentReadToTheirGroupTwoARowDeletedNowhere() throws Exception {
        // 1002 is added as read (8 of 8 pages) and 1004 as unread (6 of 6), and 1003 is removed.
        // The recent row then holds 1005 and 1004, and 时装搭配 holds 1001 and 1002.
        Shelf.mag("1002", 1, 8, 8, "1");
        Shelf.mag("1004", 1, 6, 6, "0");
        MagazineDBUtil.getInstance(host.app).fakeDelete("1003");
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        assertEquals("[最近下载][2013年夏季号][阅读][2013年第4期][阅读]", Shelf.texts(Shelf.row(a, "最近下载"), new StringBuilder()));
        assertEquals("[时装搭配][2013年第5期][阅读][2013年第4期][阅读]", Shelf.texts(Shelf.row(a, "时装搭配"), new StringBuilder()));
        // 美容护肤 has no row, since its only magazine was removed.
        assertEquals(null, Shelf.row(a, "美容护肤"));
    }

    @Test
    public void savedOrderIsUsedOnlyWhenItNamesAllEightGroups() {
        // db keeps the two expected group lines in database order: db[0] is the first group and
        // db[1] the second.
        List<MagazineGroup> groups = GroupDBUtil.getInstance(host.app).queryAllUsefulGroup();
        String[] db = Shelf.groupRows(Arrays.asList("时装搭配", "美容护肤")).split("\n");
        Collections.reverse(groups);
        // The seven saved groups are the reversed list without its last group, so one group is
        // left out.
        save(groups.subList(0, 7));
        MyMagazineActivityNews a = Shelf.open(host); // seven saved: the database's order, as the store's reload left it
        assertEquals("[最近下载][2013年夏季号][阅读]\n" + Shelf.groupRows(Arrays.asList("时装搭配", "美容护肤")), Shelf.rows(a));
        save(groups);
        // With all eight saved in reverse, the two shown groups swap places: db[1] comes before
        // db[0].
        assertEquals("[最近下载][2013年夏季号][阅读]\n" + db[1] + "\n" + db[0] + "\n", Shelf.rows(Shelf.open(host)));
    }

    @Test
    public void deleteWithNothingMarkedOnlyTellsAndCancelClearsTheMarks() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        // The edit button enters edit mode without a long press.
        a.findViewById(R.id.my_magaizne_edit_button).performClick();
        a.findViewById(R.id.edit_del_botton).performClick();
        // Deleting with nothing marked only shows this toast.
        assertEquals("请先选择要删除的杂志", ShadowToast.getTextOfLatestToast());
        Shelf.row(a, "最近下载").findViewById(R.id.book_img1).performClick();
        a.findViewById(R.id.edit_cancel_botton).performClick();
        host.run(300);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_bar).getVisibility());
        assertEquals(View.INVISIBLE, Shelf.row(a, "最近下载").findViewById(R.id.delete_img1).getVisibility());
        // Cancel hides the bar and the marks and deletes nothing, so 1005 keeps state 0.
        assertEquals(0, MagazineDBUtil.getInstance(host.app).getDownloadState("1005"));
    }

    @Test
    public void filteredGroupShowsPagesGotOfAllPages() throws Exception {
        // Marking 1005 read moves it from the recent section to its group's row, 生活家居.
        MagazineDBUtil.getInstance(host.app).changeReadState("1005", "1");
        MyMagazineActivityNews a = Shelf.open(host);
        a.findViewById(R.id.my_magazine_screen_button).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView().findViewById(R.id.select_List);
        // One is added to the group's index because 全部 takes position 0 in the popup.
        choices.performItemClick(null, names(GroupDBUtil.getInstance(host.app).queryAllUsefulGroup()).indexOf("生活家居") + 1, 0);
        host.run(300);
        ProgressBar bar = (ProgressBar) Shelf.row(a, "生活家居").findViewById(R.id.progress1);
        // The bar shows 3 of 7 pages for 1005 in the filtered view as well.
        assertEquals(7, bar.getMax());
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void emptyShelfOffersTheStore() {
        // With all three magazines removed and 1005 out of the queue, the shelf has nothing to
        // show.
        for (String id : new String[] {"1001", "1003", "1005"}) {
            MagazineDBUtil.getInstance(host.app).fakeDelete(id);
        }
        DownloadManagerDBUtil.getInstance(host.app).delete("1005");
        Activity a = Shelf.open(host);
        host.run(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.my_magazine_listView).getVisibility());
        host.show(a);
        a.findViewById(R.id.go_magazine_store2).performClick();
        // The go-to-store button switches the parent frame to tab 0.
        assertEquals(0, ((TabActivity) a.getParent()).getTabHost().getCurrentTab());
    }

    private void save(List<MagazineGroup> groups) {
        // Both lists end with a comma; for example, groups with ids 831 and 832 give "831,832,".
        // commit writes them synchronously, before the next open reads them.
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (MagazineGroup g : groups) {
            ids.append(g.getCustomerId()).append(',');
            names.append(g.getName()).append(',');
        }
        host.app.getSharedPreferences("groups", Context.MODE_PRIVATE).edit()
                .putString("sortId", ids.toString()).putString("sortName", names.toString()).commit();
    }

    private static List<String> names(List<MagazineGroup> groups) {
        List<String> names = new ArrayList<String>();
        for (MagazineGroup g : groups) {
            names.add(g.getName());
        }
        return names;
    }
}
