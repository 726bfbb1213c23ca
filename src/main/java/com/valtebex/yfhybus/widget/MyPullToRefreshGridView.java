/*
 * Supplies a two-column GridView as the pull-to-refresh list and passes each state change to an
 * optional listener, together with this container.
 */
package com.valtebex.yfhybus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh container whose list (getList()) is a two-column GridView.
 */
public class MyPullToRefreshGridView extends MyPullToRefreshBase<GridView> {

	public interface OnChangeStateListener {
		void onChangeState(MyPullToRefreshGridView container, int state);
	}

	private OnChangeStateListener mOnChangeStateListener;

	public MyPullToRefreshGridView(Context context) {
		super(context);
	}

	public MyPullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createList(Context context) {
		GridView gridView = new GridView(context);
		// 8dp (16 px at density 2) is used for both gaps and all four paddings; clipToPadding
		// false lets items scroll through the padding.
		int space = (int) (8 * context.getResources().getDisplayMetrics().density);
		gridView.setNumColumns(2);
		gridView.setHorizontalSpacing(space);
		gridView.setVerticalSpacing(space);
		gridView.setPadding(space, space, space, space);
		gridView.setClipToPadding(false);
		return gridView;
	}

	public void setOnChangeStateListener(OnChangeStateListener listener) {
		mOnChangeStateListener = listener;
	}

	@Override
	protected void notifyState(int state) {
		// No listener is required: state changes are dropped until one is set.
		if (mOnChangeStateListener != null) {
			mOnChangeStateListener.onChangeState(this, state);
		}
	}
}
