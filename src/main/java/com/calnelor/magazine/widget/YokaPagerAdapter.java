/*
 * Abstract source of pages for the pager. The pager asks for the count, creates and destroys pages
 * with instantiateItem and destroyItem, and matches page views to their key objects with
 * isViewFromObject. notifyDataSetChanged fans out to the observers the pager registers through the
 * package-private methods. Every non-abstract hook does nothing by default.
 */
package com.calnelor.magazine.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the pages of a DailyNewsViewPager (or YokaViewPager). The pager passes itself as the
 * container; instantiateItem adds the page view to it and returns the key object, destroyItem
 * removes it again.
 */
public abstract class YokaPagerAdapter {

    /**
     * Return values for getItemPosition; both are negative, so they never clash with a real
     * position.
     */
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Empty hook; subclasses override it when they need it.
     */
    public void startUpdate(View container) {
    }

    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, int position, Object object);

    /**
     * Called with the page that is now the current one.
     */
    public void setPrimaryItem(View container, int position, Object object) {
    }

    public void finishUpdate(View container) {
    }

    /**
     * Must return true when the view is the one instantiateItem created for that key object.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Null means there is no state to keep.
     */
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * New position of a shown page after a data change. By default pages keep their positions.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /**
     * Every registered observer is told of the change.
     */
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    /**
     * Package-private, so only classes in this package can observe the adapter.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
