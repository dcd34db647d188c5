/*
 * Runs MainActivity against the stub server and checks the store while it sits inside the tab
 * frame. The first test waits for the store rows and opens the category list. It then taps a group
 * and checks two things: the group's data reaches the application's data holder, and the frame
 * switches to tab 3 with MyMagazineActivity current. The second test takes the network away after
 * the rows have loaded and sends two connectivity broadcasts. It expects exactly one toast, and
 * the store keeps its content visible.
 */
package com.calnelor.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.R;
import com.calnelor.magazine.StubServerBase;
import com.calnelor.magazine.activities.MagazineCategoryActivity;
import com.calnelor.magazine.activities.MagazineStoreActivity;
import com.calnelor.magazine.activities.MainActivity;
import com.calnelor.magazine.activities.MyMagazineActivity;
import com.calnelor.magazine.application.MagazineApplication;

/** The store as tab 0 of the main frame, and the category list handing a group to the shelf tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreFrameTest extends StubServerBase {

    @Test
    public void storeTabThenCategoryListHandsTheGroupToTheShelf() {
        Host host = new Host();
        host.screens = new File("target/screens-store");
        TabActivity main = (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
        // The local activity manager's current activity is the one hosted in the selected tab,
        // which is the store on start.
        Activity store = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(store instanceof MagazineStoreActivity);
        // Polls in 100 ms steps, at most 100 times, until the rows container has a second child. A
        // load that never arrives then fails at the count assertion instead of looping forever.
        for (int t = 0; t < 100 && StoreTest.rows(store).getChildCount() < 2; t++) {
            host.run(100);
        }
        // A further second lets covers and pictures arrive before the screenshot.
        host.run(1000);
        host.show(main);
        // Child 0 is not a group row, so the nine rows are the count minus one: the
        // newest-magazines row plus the catalogue's eight groups.
        assertEquals(9, StoreTest.rows(store).getChildCount() - 1);

        Activity category = host.start(new Intent(host.app, MagazineCategoryActivity.class), -1);
        host.run(1000);
        host.show(category);
        ListView list = (ListView) category.findViewById(R.id.magazine_category_listview);
        // texts gathers shown TextViews depth-first. Each category item yields its name and then
        // its count, so 16 texts means 8 items.
        List<String> texts = StoreTest.texts(list, new ArrayList<String>());
        assertEquals(16, texts.size());
        int i = texts.indexOf("美容护肤");
        // The count text follows its name, hence i + 1.
        assertEquals("0", texts.get(i + 1)); // none of its magazines downloaded yet
        // Every item contributes two texts, so i / 2 is the item's position; for example, a name
        // at text index 4 belongs to item 2.
        list.performItemClick(list.getChildAt(i / 2), i / 2, i / 2);
        Intent handed = ((MagazineApplication) host.app).getDataHolder().getIntent();
        // Customer id, title and the tabHost extra are joined into one string, so a single
        // assertion checks all three.
        assertEquals("832 美容护肤 1", handed.getStringExtra("customerId") + " " + handed.getStringExtra("title") + " "
                + handed.getIntExtra("tabHost", 0));
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyMagazineActivity);
    }

    @Test
    public void networkLossShowsItsToastOnce() {
        Host host = new Host();
        TabActivity main = (TabActivity) host.start(new Intent(host.app, MainActivity.class), -1);
        Activity store = main.getLocalActivityManager().getCurrentActivity();
        for (int t = 0; t < 100 && StoreTest.rows(store).getChildCount() < 2; t++) {
            host.run(100);
        }
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the two identical broadcasts below test that a repeated loss
        // does not stack toasts.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200);
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast uses a custom view whose child 1 holds the message text.
        assertEquals("网络连接已断开", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText());
        // the store keeps its rows: the loader has its data
        assertEquals(View.VISIBLE, store.findViewById(R.id.scrollView).getVisibility());
    }
}
