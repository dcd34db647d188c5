/*
 * Keeps two horizontal scroll views in step by copying each change of horizontal scroll position
 * to the partner. Setting each view as the other's partner links them both ways.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView whose partner (set with setScrollView) follows its horizontal scrolling.
 */
public class ElasticHScrollView extends HorizontalScrollView {

    private ElasticHScrollView mPartner;

    public ElasticHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(ElasticHScrollView partner) {
        mPartner = partner;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // the partner's echo comes back with an equal position and stops here
        if (mPartner != null && mPartner.getScrollX() != l) {
            // The partner keeps its own vertical position.
            mPartner.scrollTo(l, mPartner.getScrollY());
        }
    }
}
