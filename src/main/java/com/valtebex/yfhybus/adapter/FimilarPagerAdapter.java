/*
 * Abstract base for ViewPager adapters that redeclares the View-based page callbacks as abstract
 * and replaces change notification with a single DataSetObserver of its own. Subclasses supply the
 * pages and their saved state. Callers register an observer and then call notifyDataSetChanged
 * after changing data.
 */
package com.valtebex.yfhybus.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * PagerAdapter implement of ViewPager
 * 
 */
public abstract class FimilarPagerAdapter extends PagerAdapter {
	/**
	 * Only one observer is kept; setDataSetObserver replaces any earlier one.
	 */
	private DataSetObserver mObserver;

	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	public abstract void startUpdate(View container);

	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);

	public abstract Parcelable saveState();

	public abstract void restoreState(Parcelable state, ClassLoader loader);

	public abstract void finishUpdate(View container);

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Unless a subclass overrides it, every page reports POSITION_UNCHANGED, which is -1.
	 */
	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	public interface DataSetObserver {
		/**
		 * Called when the adapter's data has changed.
		 */
		void onDataSetChanged();
	}

	/**
	 * Overrides PagerAdapter's method without calling super, so only the observer set here is
	 * told; with none set, nothing happens.
	 */
	public void notifyDataSetChanged() {

		if (null != mObserver) {
			mObserver.onDataSetChanged();
		}
	}

	public void setDataSetObserver(DataSetObserver observer) {

		this.mObserver = observer;
	}
}
