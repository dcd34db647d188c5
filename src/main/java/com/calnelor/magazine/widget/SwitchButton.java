/*
 * Overrides nothing, so checked state, toggling and listeners behave exactly as in CheckBox.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch: a CheckBox whose look (the switch picture) comes from the layout.
 */
public class SwitchButton extends CheckBox {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
