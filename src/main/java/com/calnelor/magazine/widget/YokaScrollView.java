/*
 * Scroll view that gives up vertical interception whenever a move has travelled further
 * horizontally than vertically since the down. A horizontal gallery inside it then keeps the drag.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The store's vertical ScrollView; drags that are more horizontal than vertical are left to the
 * horizontal galleries inside it.
 */
public class YokaScrollView extends ScrollView {

    private float mDownX;
    private float mDownY;

    public YokaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down is still passed to ScrollView below, so it keeps its own gesture state.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
