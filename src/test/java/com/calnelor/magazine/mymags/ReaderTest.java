package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MagazineDetailActivity;
import com.calnelor.magazine.activities.MyMagazineActivityNews;

public class ReaderTest extends ShelfJob {

    @Test
    public void coverOpensTheReaderWithTheFullTitle() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        Shelf.row(a, "时装搭配").findViewById(R.id.book_img1).performClick();
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MagazineDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1001", reader.getStringExtra("magId"));
        assertEquals("潮流风尚##2013年第5期", reader.getStringExtra("magTitle"));
        assertEquals("潮流风尚", reader.getStringExtra("magBookName"));
        assertEquals(10, reader.getIntExtra("magTotalNum", 0));
    }
}
