package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineCategoryActivity;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MyMagazineActivity;
import com.calnelor.magazine.application.MagazineApplication;
import com.calnelor.magazine.database.GroupDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;
import com.calnelor.magazine.entities.DataHolder;

public class GridTest extends ShelfJob {

    @Test
    public void groupTappedInTheCategoriesShowsItsGridWhoseTapOpensTheReader() {
        // MainActivity's frame as DataHolder hands it on: a tab host (store, shelf, settings, grid) and the tab buttons
        TabHost tabs = new TabHost(host.app);
        LinearLayout box = new LinearLayout(host.app);
        box.addView(new TabWidget(host.app), 0);
        box.getChildAt(0).setId(android.R.id.tabs);
        box.addView(new FrameLayout(host.app), 1);
        box.getChildAt(1).setId(android.R.id.tabcontent);
        tabs.addView(box);
        tabs.setup();
        for (int i = 0; i < 4; i++) {
            tabs.addTab(tabs.newTabSpec("" + i).setIndicator("" + i).setContent(tag -> new View(host.app)));
        }
        DataHolder frame = new DataHolder();
        frame.setTabHost(tabs);
        frame.setMagazineStore(new ImageView(host.app));
        frame.setMyMagazines(new ImageView(host.app));
        frame.setSettings(new ImageView(host.app));
        ((MagazineApplication) host.app).setDataHolder(frame);
        Activity categories = host.start(new Intent(host.app, MagazineCategoryActivity.class), -1);
        ListView list = (ListView) categories.findViewById(R.id.magazine_category_listview);
        int fashion = 0;
        while (!GroupDBUtil.getInstance(host.app).queryAllUsefulGroup().get(fashion).getName().equals("时装搭配")) {
            fashion++;
        }
        list.performItemClick(null, fashion, fashion);
        assertEquals(3, tabs.getCurrentTab());
        MyMagazineActivity grid = (MyMagazineActivity) host.start(new Intent(host.app, MyMagazineActivity.class), -1);
        host.run(500);
        assertEquals("时装搭配", ((TextView) grid.findViewById(R.id.top_text)).getText().toString());
        GridView gv = (GridView) grid.findViewById(R.id.grid_view);
        assertEquals("[2013年第5期][阅读]", Shelf.texts(gv, new StringBuilder()));
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MagazineDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("潮流风尚##2013年第5期", reader.getStringExtra("magTitle"));
        assertEquals("潮流风尚", reader.getStringExtra("magBookName"));
        host.run(500);
        host.front().finish();
        host.run(500);
        gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(0), 0, 0);
        host.show(grid);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        host.run(300);
        assertEquals(-1, MagazineDBUtil.getInstance(host.app).getDownloadState("1001"));
        assertEquals(0, gv.getCount());
        assertEquals(1, tabs.getCurrentTab());
        grid.onKeyDown(4, new android.view.KeyEvent(0, 4));
        assertEquals(1, tabs.getCurrentTab());
    }
}
