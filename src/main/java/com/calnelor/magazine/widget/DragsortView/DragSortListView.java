/*
 * Reorders list rows by long press and drag. dispatchTouchEvent arms mLongPress at ACTION_DOWN and
 * cancels it if the finger moves past the slop or lifts. When it fires, startDrag copies the row
 * into mFloatBitmap, hides the row and cancels the list's own gesture. While mFloatBitmap is set,
 * every touch goes to dragTouch, which moves the copy, shifts rows through makeRoom and, on
 * release, restores everything and reports the drop.
 */
package com.calnelor.magazine.widget.DragsortView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.calnelor.magazine.R;

/**
 * A ListView whose rows are reordered by drag and drop: a long press lifts the row (a floating
 * picture of it follows the finger and the rows it passes move over to leave it a gap), and on release the DropListener
 * is told the row's old position and the position of the row it was dropped on.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private final boolean mDragEnabled;
    private final Paint mFloatPaint = new Paint();
    private final int mTouchSlop;
    private Bitmap mFloatBitmap;
    private View mSrcView;
    /**
     * The adapter position of the lifted row, or INVALID_POSITION when no drag is under way.
     */
    private int mSrcPos = INVALID_POSITION;
    private int mFloatLeft;
    private int mFloatTop;
    /**
     * The distance from the row's top to the finger, so that the floating copy keeps its place
     * under the finger instead of jumping.
     */
    private int mTouchOffset;
    private int mDownX;
    private int mDownY;
    private int mDownPos = INVALID_POSITION;

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            startDrag(mDownPos, mDownY);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        mDragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        // float_alpha is a fraction from 0 to 1 scaled to paint alpha; the default 0.8 gives 204.
        mFloatPaint.setAlpha((int) (255 * a.getFloat(R.styleable.DragSortListView_float_alpha, 0.8f)));
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During a drag the ListView itself receives no events, so it neither scrolls nor handles
        // clicks.
        if (mFloatBitmap != null) {
            dragTouch(ev);
            return true;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            // With dragging disabled, the down position stays invalid and no long press is armed.
            mDownPos = mDragEnabled ? pointToPosition(x, y) : INVALID_POSITION;
            if (mDownPos != INVALID_POSITION) {
                // The runnable later uses mDownPos and mDownY from this down event.
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                removeCallbacks(mLongPress);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(mLongPress);
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startDrag(int position, int y) {
        // getChildAt counts from the first visible row; a row that has scrolled out of view gives
        // null, and the drag doesn't start.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The copy shows the row as it is drawn at this moment, before it is hidden.
        row.draw(new Canvas(mFloatBitmap));
        mSrcPos = position;
        mSrcView = row;
        mFloatLeft = row.getLeft();
        mFloatTop = row.getTop();
        mTouchOffset = y - row.getTop();
        row.setVisibility(View.INVISIBLE);
        // the list stops its own handling of this gesture
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void dragTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            mFloatTop = (int) ev.getY() - mTouchOffset;
            // The rows shift on every move, toward the row under the middle of the copy.
            makeRoom(dropPosition());
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int from = mSrcPos;
            int to = dropPosition();
            // makeRoom(from) puts every row's translation back to 0, because the range between
            // mSrcPos and itself is empty.
            makeRoom(from);
            mSrcView.setVisibility(View.VISIBLE);
            mSrcView = null;
            mFloatBitmap = null;
            mSrcPos = INVALID_POSITION;
            invalidate();
            // A cancel restores the rows without reporting; a release of row 2 over row 5 calls
            // drop(2, 5).
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null) {
                mDropListener.drop(from, to);
            }
            break;
        }
    }

    /** The rows between the lifted row's place and position {@code to} move over to leave it a gap there. */
    private void makeRoom(int to) {
        int h = mSrcView.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            int pos = getFirstVisiblePosition() + i;
            // Lifting row 2 and hovering over row 5 moves rows 3 to 5 up by one row height;
            // hovering over row 0 moves rows 0 and 1 down, and all other rows go back to 0. Every
            // shift uses the lifted row's height.
            getChildAt(i).setTranslationY(pos > mSrcPos && pos <= to ? -h : pos < mSrcPos && pos >= to ? h : 0);
        }
    }

    /** Position of the row under the middle of the floating row (first or last row beyond them). */
    private int dropPosition() {
        // The middle of the copy decides, and below the last visible child the result is the last
        // visible row, capped by the item count.
        int y = mFloatTop + mFloatBitmap.getHeight() / 2;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return Math.min(getFirstVisiblePosition() + n - 1, getCount() - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The copy is drawn after the children so it stays on top, at the row's original left
        // edge.
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, mFloatLeft, mFloatTop, mFloatPaint);
        }
    }
}
