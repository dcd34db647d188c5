/*
 * Opens the daily screen as the store's gallery does and follows it through its tasks. The first
 * test checks the shown day, the page content with its server picture, and the requests for the
 * issue and its neighbouring days. The second swipes to older and newer days and checks that a
 * page past either loaded edge is fetched. The third opens footer articles and checks which footer
 * rows are greyed as read.
 */
package com.calnelor.magazine.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

import com.calnelor.magazine.R;

import stubserver.StubServer;

public class DailyNewsJobsTest extends DailyNewsBase {

    @Test
    public void galleryTapShowsThatDayWithTextAndPictures() {
        Activity a = openFromStore(2);
        host.show(a);
        // This date view shows only the day of the month.
        assertEquals(day(2).getDayOfMonth(), Integer.parseInt(((TextView) a.findViewById(R.id.date)).getText().toString()));
        assertTrue(title(a).startsWith("精选：运动风走进日常"));
        assertEquals(listDate(2), ((TextView) page(a).findViewById(R.id.date)).getText().toString());
        // text, picture, text: the picture from the server, scaled to the window width
        assertEquals("运动鞋配西装已成新潮流。\n", ((TextView) page(a).getChildAt(1).findViewById(R.id.textView)).getText().toString());
        ImageView picture = (ImageView) page(a).getChildAt(2).findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue(picture.getHeight() > 100);
        // the issue asked for, then the days around it
        assertEquals(List.of(listDate(2), day(3).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
                day(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))), sent("3002", "time"));
        assertEquals(String.valueOf(issueId(2)), sent("17", "id").get(0));
    }

    @Test
    public void swipingShowsTheDaysAroundAndFetchesPastTheEdges() {
        Activity a = openFromStore(3);
        // The pager's items run from newer to older: item 0 is day 2, item 1 is the opened day 3,
        // item 2 is day 4, and so on.
        assertEquals(1, pager(a).getCurrentItem());
        // Finger to the left moves to the next older day.
        drag(a, -150);
        assertTrue(title(a).startsWith("精选：职场第一印象"));
        assertEquals(String.valueOf(issueId(4)), sent("17", "id").get(sent("17", "id").size() - 1));
        assertEquals(day(4).getDayOfMonth(), Integer.parseInt(((TextView) a.findViewById(R.id.date)).getText().toString()));
        // Cleared so the next check sees only what the following drag requests.
        StubServer.clearRecords();
        drag(a, -150);
        host.show(a);
        // Reaching the last loaded page asks for exactly one further day, the older day 5.
        assertEquals(List.of(day(5).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))), sent("3002", "time"));
        assertEquals(3, pager(a).getCurrentItem());
        assertTrue(title(a).startsWith("精选：周末出游装备"));
        drag(a, 150);
        drag(a, 150);
        drag(a, 150);
        // Three drags to the right lead back through days 4 and 3 to day 2 at item 0.
        assertEquals(0, pager(a).getCurrentItem());
        assertTrue(title(a).startsWith("精选：运动风走进日常"));
        StubServer.clearRecords();
        // A drag right from item 0 fetches day 1 and puts it in front, so the index stays 0 while
        // the page now shows day 1.
        drag(a, 150);
        host.show(a);
        assertEquals(List.of(day(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))), sent("3002", "time"));
        assertEquals(0, pager(a).getCurrentItem());
        assertTrue(title(a).startsWith("昨日精选"));
        assertEquals(day(1).getDayOfMonth(), Integer.parseInt(((TextView) a.findViewById(R.id.date)).getText().toString()));
    }

    @Test
    public void footerArticleOpensAndIsGreyedWhenTheFooterShowsAgain() {
        Activity a = openFromStore(2);
        StubServer.clearRecords();
        ListView footer = footer(a);
        footer.performItemClick(footer.getChildAt(0), 0, 0);
        host.run(2500);
        assertTrue(title(a).startsWith("小白鞋清洁指南"));
        // The article's own id is the day's issue id plus one, and the issue it belongs to goes
        // with it.
        assertEquals(String.valueOf(issueId(2) + 1), sent("3002", "qid").get(0));
        assertEquals(String.valueOf(issueId(2)), sent("3002", "nid").get(0));
        footer = footer(a);
        assertTrue(grey(footer, 0)); // the day's issue, read on opening
        assertFalse(grey(footer, 1));
        footer.performItemClick(footer.getChildAt(1), 1, 0);
        host.run(2500);
        host.show(a);
        assertTrue(title(a).startsWith("头发毛躁怎么办"));
        footer = footer(a);
        // After the second article opens, the first one moves into row 1 of this footer.
        assertEquals("小白鞋清洁指南", ((TextView) footer.getChildAt(1).findViewById(R.id.dailynews_footer_title)).getText().toString());
        assertTrue(grey(footer, 0) && grey(footer, 1) && !grey(footer, 2) && !grey(footer, 3));
        // Each opened article is fetched once, in the order the articles were opened.
        assertEquals(List.of(String.valueOf(issueId(2) + 1), String.valueOf(issueId(2) + 2)), sent("17", "id"));
    }
}
