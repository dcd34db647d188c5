package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.constants.Directory;

public class ShelfTest extends ShelfJob {

    @Test
    public void showsRecentThenEachGroupWithProgressAndHelpOnce() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(500);
        assertEquals("[最近下载][2013年夏季号][阅读]\n" + Shelf.groupRows(Arrays.asList("时装搭配", "美容护肤")), Shelf.rows(a));
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        ProgressBar bar = (ProgressBar) list.getChildAt(0).findViewById(R.id.progress1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(7, bar.getMax());
        assertEquals(3, bar.getProgress());
        assertEquals(View.INVISIBLE, Shelf.row(a, "时装搭配").findViewById(R.id.progress1).getVisibility());
        View help = a.findViewById(R.id.help_image);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertTrue(new File(Directory.HELP_LAYOUT).exists());
        Shelf.back(a);
        assertTrue(Shelf.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder())
                .contains("[确定要退出吗？][退出][取消]"));
        host.show(a);
        assertEquals(View.GONE, Shelf.open(host).findViewById(R.id.help_image).getVisibility());
    }
}
