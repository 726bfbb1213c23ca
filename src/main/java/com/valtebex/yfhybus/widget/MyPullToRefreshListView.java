/*
 * Supplies a plain ListView as the pull-to-refresh list and forwards each state from changeState
 * to an optional listener, together with this container.
 */
package com.valtebex.yfhybus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh container whose list (getList()) is a ListView.
 */
public class MyPullToRefreshListView extends MyPullToRefreshBase<ListView> {

	public interface OnChangeStateListener {
		void onChangeState(MyPullToRefreshListView container, int state);
	}

	private OnChangeStateListener mOnChangeStateListener;

	public MyPullToRefreshListView(Context context) {
		super(context);
	}

	public MyPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createList(Context context) {
		// Called from the base constructor before this class's fields are set, so it uses only its
		// argument.
		return new ListView(context);
	}

	public void setOnChangeStateListener(OnChangeStateListener listener) {
		mOnChangeStateListener = listener;
	}

	@Override
	protected void notifyState(int state) {
		// Without a listener, the state change is dropped.
		if (mOnChangeStateListener != null) {
			mOnChangeStateListener.onChangeState(this, state);
		}
	}
}
