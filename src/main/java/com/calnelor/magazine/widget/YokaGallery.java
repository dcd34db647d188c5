/*
 * Lays adapter items out in a horizontal row and scrolls them by a pixel offset, mOffset. Every
 * step is the measured width of item 0 plus the spacing. Touches pass through
 * onInterceptTouchEvent or onTouchEvent into startTouch and checkDrag. A drag moves mOffset
 * through scrollToOffset, which calls layoutItems at once: views that leave sight move to mScrap,
 * and newly visible positions are bound from that scrap. On release, settle starts the Scroller,
 * and mSettle steps it every animation frame until it rests on a multiple of the step. A data
 * change empties the row and clears the item width, so the next layout measures item 0 again.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.calnelor.magazine.R;

import java.util.ArrayList;

/**
 * A horizontal strip of covers starting at the left edge, horizontalSpacing apart. The user drags
 * or flings it; it comes to rest with a cover at the left edge. Only the covers in sight are
 * attached; the others are recycled through the adapter's convertView.
 */
public class YokaGallery extends AdapterView<ListAdapter> {

    /**
     * Called once per gesture, at the moment checkDrag decides a horizontal drag has begun, and
     * not for each later move.
     */
    public interface OnScrollListener {
        void scroll();
    }

    private ListAdapter mAdapter;
    private final int mSpacing;
    /**
     * Pixels scrolled from the left edge; layoutItems clamps it to the range 0 to maxOffset().
     */
    private int mOffset;
    /**
     * Measured width of item 0, used as the width of every item. Zero means not yet measured, and
     * layoutItems then measures it before anything that depends on it.
     */
    private int mItemWidth;
    /**
     * Set in checkDrag and cleared only when mSettle finds the Scroller finished.
     */
    private boolean mScrolling;
    private boolean mDragging;
    /**
     * Where the gesture went down; checkDrag measures the slop from here. mLastX is the last x
     * already applied to mOffset.
     */
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private OnScrollListener mOnScrollListener;
    /**
     * Attached children keyed by adapter position; only positions in sight are kept here.
     */
    private final SparseArray<View> mActive = new SparseArray<View>();
    /**
     * Detached views waiting to be handed back to the adapter as convertView; obtainView takes the
     * most recently added one.
     */
    private final ArrayList<View> mScrap = new ArrayList<View>();

    /**
     * A change and an invalidation are treated alike: every attached view is recycled and rebound.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    /**
     * One animation step per frame: advance the Scroller, lay out at its x, and post again until
     * it is done. startTouch removes this runnable when a finger stops the strip.
     */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            scrollToOffset(mScroller.getCurrX());
            if (more && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                mScrolling = false;
            }
        }
    };

    public YokaGallery(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.yokagalleryStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YokaGallery,
                R.attr.yokagalleryStyle, 0);
        // Missing spacing attribute gives 0, so covers touch.
        mSpacing = a.getDimensionPixelSize(R.styleable.YokaGallery_horizontalSpacing, 0);
        a.recycle();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stop hearing the old adapter, so its later changes no longer reset this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter always starts scrolled to its first item.
        mOffset = 0;
        resetItems();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Brings the cover at that position to the left edge.
     */
    @Override
    public void setSelection(int position) {
        // Jumps at once, without animation. Example: width 100, spacing 20, position 3 gives
        // offset 360, which layoutItems then clamps to maxOffset(). mItemWidth is 0 until the
        // first layout, so only the spacing counts before then.
        scrollToOffset(position * (mItemWidth + mSpacing));
    }

    /**
     * Adapter position of the leftmost cover in sight.
     */
    public int getCurrentLeftPosition() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Divides the offset by the step; Math.max(1, ...) avoids dividing by zero. Example:
        // offset 250 and step 120 give 2. With an empty adapter, count - 1 is -1, and the outer
        // max turns the result into 0.
        return Math.max(0, Math.min(count - 1, mOffset / Math.max(1, mItemWidth + mSpacing)));
    }

    /**
     * True from the start of a user drag until the strip has come to rest.
     */
    public boolean isScroll() {
        return mScrolling;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Rebinds every cover after a data change. */
    private void resetItems() {
        for (int i = 0; i < mActive.size(); i++) {
            mScrap.add(mActive.valueAt(i));
        }
        mActive.clear();
        removeAllViewsInLayout();
        mItemWidth = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Precondition: mAdapter is not null. The adapter may reuse the scrap view or return a new
     * one. Views without layout params get wrap_content for both sides, so measureItem can always
     * read them.
     */
    private View obtainView(int position) {
        View convertView = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
        View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    /**
     * Width is exact only for a positive lp.width; wrap and match both get UNSPECIFIED, so the
     * child takes its natural width. Height is exact for a positive lp.height. Otherwise, when
     * availableHeight is positive, it is EXACTLY for MATCH_PARENT and AT_MOST otherwise. onMeasure
     * passes -1, so the height is UNSPECIFIED there.
     */
    private void measureItem(View child, int availableHeight) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (availableHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight,
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        // Only a non-exact height takes the height of item 0 plus padding. The width always takes
        // what the parent offers.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
                && mAdapter.getCount() > 0) {
            View child = mActive.get(0);
            if (child == null) {
                // A view built only to measure goes straight into scrap, so the first obtainView
                // in layoutItems reuses it instead of inflating again.
                child = obtainView(0);
                mScrap.add(child);
                measureItem(child, -1);
            }
            height += child.getMeasuredHeight();
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Placement is done entirely by layoutItems, which scrolling also calls directly.
        layoutItems();
    }

    /** Attaches and places the covers in sight for the current offset. */
    private void layoutItems() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Width is measured once, now with the real available height, because maxOffset and the
        // step below need it.
        if (count > 0 && mItemWidth == 0) {
            View first = mActive.get(0);
            if (first == null) {
                first = obtainView(0);
                mScrap.add(first);
            }
            measureItem(first, availableHeight);
            mItemWidth = first.getMeasuredWidth();
        }
        // The clamp must come after the width measurement, since maxOffset() is based on
        // mItemWidth.
        mOffset = Math.max(0, Math.min(mOffset, maxOffset()));
        int step = Math.max(1, mItemWidth + mSpacing);
        // Visible range. Example: step 120, offset 250, width 500, no padding gives firstPos 2 and
        // lastPos min(count - 1, 750 / 120) = 6. With count 0, lastPos is -1, so all children are
        // detached and none added.
        int firstPos = mOffset / step;
        int lastPos = Math.min(count - 1, (mOffset + getWidth() - getPaddingLeft()) / step);
        // Walks backwards because removeAt shifts the indices that follow it.
        for (int i = mActive.size() - 1; i >= 0; i--) {
            int pos = mActive.keyAt(i);
            if (pos < firstPos || pos > lastPos) {
                View child = mActive.valueAt(i);
                mActive.removeAt(i);
                removeViewInLayout(child);
                mScrap.add(child);
            }
        }
        for (int pos = firstPos; pos <= lastPos; pos++) {
            View child = mActive.get(pos);
            if (child == null) {
                child = obtainView(pos);
                // The layout variant, with preventRequestLayout true, adds the child without
                // asking for another layout pass while this one runs.
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                // Only newly attached children are measured; kept children keep their earlier
                // measurement.
                measureItem(child, availableHeight);
                mActive.put(pos, child);
            }
            // Example: pos 3, step 120, offset 250, no padding gives left 110.
            int left = getPaddingLeft() + pos * step - mOffset;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        invalidate();
    }

    private int maxOffset() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Items with spacing only between them, plus padding. Example: 10 items of width 100 and
        // spacing 20 give 1180; a 480-pixel view gives a limit of 700. When the content fits, or
        // the adapter is empty, the limit is 0.
        int content = count * (mItemWidth + mSpacing) - mSpacing + getPaddingLeft() + getPaddingRight();
        return Math.max(0, content - getWidth());
    }

    /**
     * Lays out immediately instead of through requestLayout, so a drag or animation frame shows
     * the new offset on the next draw.
     */
    private void scrollToOffset(int offset) {
        mOffset = offset;
        layoutItems();
    }

    /** Scrolls on with the fling velocity (or not at all) and comes to rest on a cover. */
    private void settle(int velocity) {
        int step = Math.max(1, mItemWidth + mSpacing);
        int max = maxOffset();
        if (Math.abs(velocity) > mMinFlingVelocity) {
            mScroller.fling(mOffset, 0, velocity, 0, 0, max, 0, 0);
            mScroller.setFinalX(Math.min(max, Math.round((float) mScroller.getFinalX() / step) * step));
        } else {
            int target = Math.min(max, Math.round((float) mOffset / step) * step);
            mScroller.startScroll(mOffset, 0, target - mOffset, 0, 250);
        }
        postOnAnimation(mSettle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a horizontal drag is recognised, returning true takes the gesture away from the
        // touched cover. ACTION_DOWN can start a drag at once if a settle was running.
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging) {
                checkDrag(ev);
            }
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without an adapter the event is not consumed.
        if (mAdapter == null) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging) {
                checkDrag(ev);
            }
            if (mDragging) {
                // A finger moving left, with x falling, raises the offset by the same number of
                // pixels.
                scrollToOffset(mOffset + (int) (mLastX - ev.getX()));
                mLastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mDragging = false;
                // Units of 1000 give pixels per second, capped at the system maximum. A cancel
                // settles with velocity 0, which snaps to the nearest cover.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                settle(ev.getActionMasked() == MotionEvent.ACTION_UP
                        ? -(int) mVelocityTracker.getXVelocity() : 0);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                performTap((int) ev.getX(), (int) ev.getY());
            }
            // The tracker lives for one gesture and is obtained again on its next event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        return true;
    }

    /**
     * Both touch paths call this on ACTION_DOWN.
     */
    private void startTouch(MotionEvent ev) {
        mDownX = mLastX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        // A settle in progress is stopped where it is. The touch then counts as a drag at once, so
        // the finger holds the strip and moves it. mScrolling stays true, because mSettle is
        // removed before it can clear the flag.
        if (!mScroller.isFinished()) {
            // the finger stops a moving strip and carries on from there
            removeCallbacks(mSettle);
            mScroller.forceFinished(true);
            mDragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Needs horizontal travel past the slop that also exceeds vertical travel. Example with a
        // slop of 16: dx 20 and dy 10 start a drag, but dx 20 and dy 25 do not.
        if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mScrolling = true;
            // Resetting mLastX keeps the slop distance from becoming a jump in the offset.
            mLastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mOnScrollListener != null) {
                mOnScrollListener.scroll();
            }
        }
    }

    /**
     * getHitRect gives a child's frame in this view's coordinates, the same space as the event's x
     * and y. The first child that contains the point is clicked, with its position and adapter id.
     */
    private void performTap(int x, int y) {
        Rect frame = new Rect();
        for (int i = 0; i < mActive.size(); i++) {
            View child = mActive.valueAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                int position = mActive.keyAt(i);
                performItemClick(child, position, mAdapter.getItemId(position));
                return;
            }
        }
    }
}
