package com.calnelor.magazine.mymags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import com.calnelor.magazine.R;
import com.calnelor.magazine.activities.MyMagazineActivityNews;
import com.calnelor.magazine.constants.Directory;
import com.calnelor.magazine.database.DownloadManagerDBUtil;
import com.calnelor.magazine.database.MagazineDBUtil;

public class DeleteTest extends ShelfJob {

    @Test
    public void deletingInEditModeRemovesFilesRowQueueAndState() {
        MyMagazineActivityNews a = Shelf.open(host);
        host.run(300);
        ListView list = (ListView) a.findViewById(R.id.my_magazine_listView);
        list.getChildAt(0).findViewById(R.id.book_img1).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_bar).getVisibility());
        list.getChildAt(0).findViewById(R.id.book_img1).performClick();
        Shelf.row(a, "美容护肤").findViewById(R.id.book_img1).performClick();
        host.run(200);
        assertTrue(Shelf.texts(a.findViewById(R.id.edit_bar), new StringBuilder()).contains("已选择 2 本杂志"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete_img1).getVisibility());
        host.show(a);
        a.findViewById(R.id.edit_del_botton).performClick();
        host.run(1000);
        assertEquals("[时装搭配][2013年第5期][阅读]\n", Shelf.rows(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_bar).getVisibility());
        MagazineDBUtil db = MagazineDBUtil.getInstance(host.app);
        assertEquals(-1, db.getDownloadState("1003"));
        assertEquals(-1, db.getDownloadState("1005"));
        assertFalse(DownloadManagerDBUtil.getInstance(host.app).isExistId("1005"));
        assertEquals(Arrays.asList("cover_snapshot.jpg"), Arrays.asList(new File(Directory.MAGAZINES + "/1003").list()));
        assertEquals(Arrays.asList("cover_snapshot.jpg"), Arrays.asList(new File(Directory.MAGAZINES + "/1005").list()));
        assertEquals(11, new File(Directory.MAGAZINES + "/1001").list().length);
        host.show(a);
    }
}
