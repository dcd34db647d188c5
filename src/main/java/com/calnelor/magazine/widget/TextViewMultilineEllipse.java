/*
 * Draws plain text wrapped to the view's width, using its own line breaking. breakLines splits the
 * text into mLines paragraph by paragraph at each newline, then trims them to mMaxLines and puts
 * the ellipsis and the more text at the end of the last kept line. onMeasure breaks the lines at
 * the offered width to work out the height, and onDraw breaks them again at the actual width
 * before drawing each line one font spacing apart. Setters that affect line breaking request
 * layout, while a colour change only redraws.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws text wrapped to its width on at most maxLines lines. When the text needs more, the last
 * shown line is cut to make room for the ellipsis followed by the "more" text.
 */
public class TextViewMultilineEllipse extends View {

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<String> mLines = new ArrayList<String>();
    private String mText = "";
    private String mEllipsis = "...";
    private String mEllipsisMore = "";
    private int mMaxLines = -1;

    public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    /** At most this many lines; 0 or less means no limit. */
    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        requestLayout();
        invalidate();
    }

    public void setEllipsis(String ellipsis) {
        mEllipsis = ellipsis == null ? "" : ellipsis;
        requestLayout();
        invalidate();
    }

    public void setEllipsisMore(String ellipsisMore) {
        mEllipsisMore = ellipsisMore == null ? "" : ellipsisMore;
        requestLayout();
        invalidate();
    }

    /** Size in pixels. */
    public void setTextSize(int size) {
        mPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    private void breakLines(int width) {
        mLines.clear();
        if (width <= 0) {
            return;
        }
        // A split with limit -1 keeps empty paragraphs, so "a\n\nb" gives three lines with an
        // empty one in the middle.
        for (String paragraph : mText.split("\n", -1)) {
            String rest = paragraph;
            do {
                int n = mPaint.breakText(rest, true, width, null);
                // A single character wider than the line would fit zero characters and the loop
                // would never end; forcing one character per line keeps it moving.
                if (n == 0 && rest.length() > 0) {
                    n = 1;
                }
                mLines.add(rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }
        if (mMaxLines > 0 && mLines.size() > mMaxLines) {
            String tail = mEllipsis + mEllipsisMore;
            String last = mLines.get(mMaxLines - 1);
            // The last kept line is cut to what fits beside the tail: with width 300 and a 60 px
            // tail, 240 px of the line is kept. When the tail is wider than the line, n is 0 and
            // the line becomes just the tail.
            int n = mPaint.breakText(last, true, Math.max(0, width - mPaint.measureText(tail)), null);
            while (mLines.size() > mMaxLines) {
                mLines.remove(mLines.size() - 1);
            }
            mLines.set(mMaxLines - 1, last.substring(0, n) + tail);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getPaddingLeft() + getPaddingRight();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, the view asks for the whole text measured as one run, plus
            // padding.
            width = (int) Math.ceil(mPaint.measureText(mText)) + padding;
        }
        breakLines(width - padding);
        // The height is the number of lines times the rounded-up font spacing: 3 lines at 20.4 px
        // spacing give 63 px, plus padding.
        int lineHeight = (int) Math.ceil(mPaint.getFontSpacing());
        int height = mLines.size() * lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines are broken again at the laid-out width, which can differ from the width seen
        // during measuring.
        breakLines(getWidth() - getPaddingLeft() - getPaddingRight());
        float lineHeight = (float) Math.ceil(mPaint.getFontSpacing());
        // ascent is negative, so the first baseline sits one ascent below the top padding.
        float y = getPaddingTop() - mPaint.ascent();
        for (String line : mLines) {
            canvas.drawText(line, getPaddingLeft(), y, mPaint);
            y += lineHeight;
        }
    }
}
