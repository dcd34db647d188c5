/*
 * Pages through adapter items horizontally by scrolling its own content: page i is laid out at i
 * times the width, and the pager scrolls to it. mItems records which adapter positions have pages;
 * populate limits them to the current page and its neighbours, and dataSetChanged moves or drops
 * entries when the adapter changes. Touches go through startTouch, checkDrag and performDrag, and
 * a release picks a target page for setCurrentItemInternal, which either jumps there or runs
 * mScroller through mSettle. mScrollState tracks idle, dragging and settling, and layout only
 * snaps the scroll position while idle.
 */
package com.calnelor.magazine.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager over a YokaPagerAdapter. Page i lies at i * width; the current page and its
 * two neighbours are kept. A drag moves the pages, a release settles on the nearest page (or the
 * next one after a fling), and a change of page is reported through onPageSelected. Dragging
 * beyond the first or the last page is reported once per drag.
 */
public class DailyNewsViewPager extends ViewGroup {

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    public interface OnPageScrollFristListener {
        void isFrist();
    }

    public interface OnPageScrollLastListener {
        void isLast(int position);
    }

    /**
     * Links an adapter position to the object that instantiateItem returned; the child view is
     * found later by matching it with isViewFromObject.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private YokaPagerAdapter mAdapter;
    /**
     * Clamped to 0..count-1 by setCurrentItemInternal and dataSetChanged, and 0 when the adapter
     * is empty.
     */
    private int mCurItem;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private boolean mIsBeingDragged;
    /**
     * True once an edge listener has fired during the current touch; startTouch clears it at each
     * ACTION_DOWN.
     */
    private boolean mEdgeReported;
    /**
     * The finger X that the current scroll offset corresponds to; performDrag moves the content by
     * the difference between this and the new X.
     */
    private float mLastMotionX;
    /**
     * The down point, used by checkDrag to measure movement against the touch slop.
     */
    private float mInitialMotionX;
    private float mInitialMotionY;
    private int mScrollState = SCROLL_STATE_IDLE;
    private OnPageChangeListener mOnPageChangeListener;
    private OnPageScrollFristListener mOnPageScrollFristListener;
    private OnPageScrollLastListener mOnPageScrollLastListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    /**
     * Steps the Scroller once per animation frame and posts itself again until the scroll is done,
     * then returns the state to idle. startDrag and setCurrentItemInternal remove it first, so a
     * leftover run doesn't also step a new scroll.
     */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            scrollTo(mScroller.getCurrX(), 0);
            // computeScrollOffset returns false once the duration has passed; the final position
            // has already been applied by the scrollTo above.
            if (more && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public DailyNewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The old adapter's pages are all destroyed inside one startUpdate/finishUpdate pair, and the
     * pager resets to page 0 before the new adapter is attached and its pages are created by
     * populate.
     */
    public void setAdapter(YokaPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            populate();
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /**
     * Moves to the page, with a smooth scroll once the pager has been laid out.
     */
    public void setCurrentItem(int item) {
        // Before layout getWidth is 0, so the move is an immediate jump, and onLayout later
        // scrolls to the page.
        setCurrentItemInternal(item, getWidth() > 0);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnPageScrollFristListener(OnPageScrollFristListener listener) {
        mOnPageScrollFristListener = listener;
    }

    public void setOnPageScrollLastListener(OnPageScrollLastListener listener) {
        mOnPageScrollLastListener = listener;
    }

    /**
     * The page view now shown for that position, or null when the pager holds none.
     */
    public View getPositionView(int position) {
        // Only positions within one of the current page have an entry; the child is found by
        // matching each view against that entry's object.
        ItemInfo ii = infoForPosition(position);
        if (ii != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (mAdapter.isViewFromObject(child, ii.object)) {
                    return child;
                }
            }
        }
        return null;
    }

    void setCurrentItemInternal(int item, boolean smooth) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // With 5 pages, item 7 becomes 4 and -1 becomes 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = mCurItem != item;
        mCurItem = item;
        // populate runs before the scroll so that the target page and its neighbours are already
        // instantiated.
        populate();
        int destX = item * getWidth();
        int dx = destX - getScrollX();
        removeCallbacks(mSettle);
        if (smooth && dx != 0) {
            int width = Math.max(1, getWidth());
            // The duration grows with the distance, 100 ms plus 400 ms per page width, capped at
            // 600 ms; for example half of a 1080 px page (dx 540) gives 100 + 540*400/1080 = 300
            // ms, and a full page gives 500 ms.
            int duration = Math.min(600, 100 + Math.abs(dx) * 400 / width);
            mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
            setScrollState(SCROLL_STATE_SETTLING);
            postOnAnimation(mSettle);
        } else {
            // abortAnimation marks any earlier Scroller run finished before the direct jump.
            mScroller.abortAnimation();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        // onPageSelected fires only when the clamped index differs from the old one, and after the
        // scroll has been started.
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    /**
     * Creates the pages from the current one minus one to plus one and destroys all others.
     */
    void populate() {
        if (mAdapter == null) {
            return;
        }
        // The window holds at most three positions: with 5 pages, current 0 gives 0..1 and current
        // 4 gives 3..4. An empty adapter gives end -1, so every page is destroyed and none is
        // created.
        int start = Math.max(0, mCurItem - 1);
        int end = Math.min(mAdapter.getCount() - 1, mCurItem + 1);
        mAdapter.startUpdate(this);
        // Walking backwards lets entries be removed by index without skipping the next one.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        // Only missing positions are instantiated, so pages already held are kept.
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
        }
        ItemInfo current = infoForPosition(mCurItem);
        if (current != null) {
            mAdapter.setPrimaryItem(this, mCurItem, current.object);
        }
        mAdapter.finishUpdate(this);
    }

    /**
     * Asks the adapter where each held object now belongs: POSITION_NONE destroys the page,
     * POSITION_UNCHANGED leaves it, and any other value moves the entry, taking mCurItem with it
     * if it was the current page. mCurItem is then clamped to the new count, populate fills the
     * window, and the scroll snaps to the page unless a drag or settle is under way.
     */
    private void dataSetChanged() {
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == YokaPagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else if (newPos != YokaPagerAdapter.POSITION_UNCHANGED) {
                // This is compared before ii.position is overwritten, so the current page is
                // recognised by its old position.
                if (ii.position == mCurItem) {
                    mCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        mAdapter.finishUpdate(this);
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
        if (mScrollState == SCROLL_STATE_IDLE) {
            scrollTo(mCurItem * getWidth(), 0);
        }
        // The kept pages are laid out again at their new positions times the width.
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void setScrollState(int state) {
        // Listeners hear only real changes; repeated calls with the same state are ignored.
        if (mScrollState != state) {
            mScrollState = state;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured to exactly the pager's size, so each page fills one width of the
        // scrolled content.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                // For example, the page at position 2 with width 1080 spans x 2160 to 3240;
                // children without an entry in mItems are not laid out.
                int left = ii.position * width;
                child.layout(left, 0, left + width, b - t);
            }
        }
        // The scroll is reset to the current page only while idle, so a layout pass during a drag
        // or settle doesn't move the content.
        if (mScrollState == SCROLL_STATE_IDLE) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (mOnPageChangeListener != null && width > 0) {
            // For example, scroll x 1620 with width 1080 gives position 1, 540 px and the fraction
            // 0.5.
            int position = l / width;
            int offsetPixels = l - position * width;
            mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startTouch(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged) {
                checkDrag(ev);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        // The gesture is taken over only once checkDrag finds a horizontal drag, or a settle was
        // caught at ACTION_DOWN; until then the children get the events.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages the pager declines the gesture.
        if (mAdapter == null || mAdapter.getCount() == 0) {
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
            if (!mIsBeingDragged) {
                checkDrag(ev);
            }
            if (mIsBeingDragged) {
                performDrag(ev.getX());
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged) {
                mIsBeingDragged = false;
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getXVelocity();
                int width = Math.max(1, getWidth());
                // This is the left page of the visible pair and how far past it the scroll is; for
                // example, scroll x 1500 at width 1080 gives page 1 and an offset of about 0.39.
                int page = getScrollX() / width;
                float offset = (float) (getScrollX() - page * width) / width;
                int target;
                if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture goes back to the page that was current.
                    target = mCurItem;
                } else if (Math.abs(velocity) > mMinFlingVelocity) {
                    // A positive X velocity means the finger moved right, toward earlier pages, so
                    // the left page of the pair is chosen, otherwise the right one;
                    // setCurrentItemInternal clamps page + 1 when it is past the end.
                    target = velocity > 0 ? page : page + 1;
                } else {
                    // Without a fling the nearer page wins: an offset of 0.39 stays on page 1, and
                    // 0.6 goes to page 2.
                    target = offset > 0.5f ? page + 1 : page;
                }
                setCurrentItemInternal(target, true);
            }
            // The tracker is recycled on every up or cancel, whether or not a drag happened, and a
            // new one is obtained with the next event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mLastMotionX = mInitialMotionX = ev.getX();
        mInitialMotionY = ev.getY();
        mEdgeReported = false;
        if (mScrollState == SCROLL_STATE_SETTLING) {
            // catch the settling pages under the finger
            startDrag();
        }
    }

    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mInitialMotionX);
        // The horizontal movement must pass the touch slop and be more than twice the vertical
        // movement: 40 px across and 15 px down starts a drag, while 40 px across and 25 px down
        // does not.
        if (dx > mTouchSlop && dx * 0.5f > Math.abs(ev.getY() - mInitialMotionY)) {
            // Taking the current X here keeps the slop distance from being added to the first drag
            // step.
            mLastMotionX = ev.getX();
            startDrag();
        }
    }

    private void startDrag() {
        mIsBeingDragged = true;
        removeCallbacks(mSettle);
        mScroller.abortAnimation();
        if (getParent() != null) {
            // The parent stops intercepting, so the rest of this gesture keeps coming to the
            // pager.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /**
     * Follows the finger within the neighbours of the current page; pulling beyond the first or
     * the last page tells the matching listener, once per drag.
     */
    private void performDrag(float x) {
        int width = getWidth();
        int last = mAdapter.getCount() - 1;
        // Moving the finger left lowers x and raises scrollX, which brings later pages into view.
        float scrollX = getScrollX() + mLastMotionX - x;
        // The bounds are the neighbouring pages: current 3 at width 1080 allows 2160..4320, and
        // current 0 allows 0..1080.
        float leftBound = Math.max(0, mCurItem - 1) * width;
        float rightBound = Math.min(last, mCurItem + 1) * width;
        if (scrollX < leftBound) {
            // leftBound is 0 when the current page is 0 or 1, so pulling left of page 0 fires the
            // listener, at most once per touch.
            if (leftBound == 0 && !mEdgeReported && mOnPageScrollFristListener != null) {
                mEdgeReported = true;
                mOnPageScrollFristListener.isFrist();
            }
            scrollX = leftBound;
        } else if (scrollX > rightBound) {
            // In the same way, rightBound reaches the last page when the current page is the last
            // one or the one before it.
            if (rightBound == last * width && !mEdgeReported && mOnPageScrollLastListener != null) {
                mEdgeReported = true;
                mOnPageScrollLastListener.isLast(last);
            }
            scrollX = rightBound;
        }
        // scrollTo takes whole pixels, so the fraction that is dropped is carried in mLastMotionX:
        // at scrollX 100.7 the content moves to 100, and 0.7 is added to the next step.
        mLastMotionX = x + scrollX - (int) scrollX;
        scrollTo((int) scrollX, 0);
    }
}
