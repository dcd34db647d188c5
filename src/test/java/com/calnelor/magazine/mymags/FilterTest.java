package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MyMagazineActivityNews;

public class FilterTest extends ShelfJob {

    @Test
    public void filterShowsOnlyTheChosenGroup() {
        MyMagazineActivityNews a = Shelf.open(host);
        a.findViewById(R.id.my_magazine_screen_button).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView choices = (ListView) popup.getContentView().findViewById(R.id.select_List);
        assertEquals("全部", choices.getAdapter().getItem(0));
        int beauty = 1;
        while (!choices.getAdapter().getItem(beauty).equals("美容护肤")) {
            beauty++;
        }
        assertEquals(9, choices.getAdapter().getCount());
        choices.performItemClick(null, beauty, beauty);
        host.run(300);
        assertFalse(popup.isShowing());
        assertEquals("[美容护肤][2013年第5期][阅读]\n", Shelf.rows(a));
        host.show(a);
    }
}
