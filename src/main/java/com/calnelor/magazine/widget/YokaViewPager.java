/*
 * Adds two calls to DailyNewsViewPager: a page change that is smooth or direct, and a reset that
 * returns one page to its unzoomed, unpanned state.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The reader's page swiper: the same pager as DailyNewsViewPager (adapter, page listener), with a
 * choice of smooth or direct moves, and a way to put a page back to its normal state.
 */
public class YokaViewPager extends DailyNewsViewPager {

    public YokaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // A smooth move is only asked for once the pager has a width; before its first layout the
        // change is always direct.
        setCurrentItemInternal(item, smoothScroll && getWidth() > 0);
    }

    /**
     * Undoes any zoom or pan of the page at that position (scale 1, no translation, scrolled to
     * its origin).
     */
    public void setPositionViewNormal(int position) {
        View page = getPositionView(position);
        // A position with no page view leaves nothing to reset.
        if (page != null) {
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setTranslationX(0f);
            page.setTranslationY(0f);
            page.scrollTo(0, 0);
        }
    }
}
