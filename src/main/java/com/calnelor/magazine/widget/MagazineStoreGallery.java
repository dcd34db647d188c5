/*
 * Turns every fling into a single step: instead of Gallery's own momentum scroll, it sends a left
 * or right D-pad key down, which moves the selection by one item.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The store's top banner: a Gallery whose pictures fill its width, so a fling moves on by exactly
 * one picture; the Gallery then snaps to it and reports the selection.
 */
public class MagazineStoreGallery extends Gallery {

    public MagazineStoreGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A positive velocity means a swipe to the right, which shows the previous item, so it
        // becomes DPAD_LEFT.
        int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return true;
    }
}
