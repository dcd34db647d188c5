package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.calnelor.magazine.R;
import com.calnelor.magazine.entities.MagazineGroup;
import com.calnelor.magazine.activities.MagazineSortActivity;
import com.calnelor.magazine.activities.MyMagazineActivityNews;

public class SortTest extends ShelfJob {

    @Test
    public void draggingAGroupReordersTheShelfAndTheOrderSurvivesARestart() {
        MyMagazineActivityNews a = Shelf.open(host);
        a.findViewById(R.id.my_magazine_sort_button).performClick();
        host.run(500);
        Activity sort = host.front();
        assertTrue(sort instanceof MagazineSortActivity);
        View help = sort.findViewById(R.id.help_view);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        ListView list = (ListView) sort.findViewById(R.id.listview);
        // the later of the two groups with read magazines goes to the top
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            order.add(((MagazineGroup) list.getItemAtPosition(i)).getName());
        }
        String moved = order.indexOf("时装搭配") > order.indexOf("美容护肤") ? "时装搭配" : "美容护肤";
        String other = moved.equals("时装搭配") ? "美容护肤" : "时装搭配";
        View from = list.getChildAt(order.indexOf(moved));
        int x = from.getWidth() / 2;
        int y = (from.getTop() + from.getBottom()) / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        host.run(800);
        touch(list, MotionEvent.ACTION_MOVE, x, y - from.getHeight() / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(0).getTop() + 2);
        host.show(sort);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 2);
        Shelf.back(sort);
        String shelf = "[最近下载][2013年夏季号][阅读]\n[" + moved + "][2013年第5期][阅读]\n[" + other + "][2013年第5期][阅读]\n";
        host.run(500);
        assertEquals(shelf, Shelf.rows(a));
        a.finish();
        host.run(200);
        assertEquals(shelf,
                Shelf.rows(Shelf.open(host)));
        Shelf.open(host).findViewById(R.id.my_magazine_sort_button).performClick();
        host.run(300);
        assertEquals(View.GONE, host.front().findViewById(R.id.help_view).getVisibility());
    }

    private static void touch(View v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
