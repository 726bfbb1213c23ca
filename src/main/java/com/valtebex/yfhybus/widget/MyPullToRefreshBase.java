/*
 * Stacks a refresh header above a list that takes the remaining height, and turns a downward drag
 * that starts with the list at its top into a growing header. onInterceptTouchEvent decides when
 * the drag is taken from the list. onTouchEvent then sizes the header and moves mState. Every
 * state change goes through changeState, which sets the header's arrow, spinner and text and then
 * calls notifyState. The owner ends loading with onRefreshComplete; until then, touches pass
 * straight to the list.
 */
package com.valtebex.yfhybus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtebex.yfhybus.R;

/**
 * Pull-to-refresh container of MyPullToRefreshListView and MyPullToRefreshGridView: builds its own
 * header (pull_to_refresh_view) and the list a subclass makes (getList()). States as in
 * MyPullToRefreshScrollView: 0 idle, 1 pull, 2 release, 3 loading.
 */
public abstract class MyPullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public static final int STATE_IDLE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_LOADING = 3;

	private int mState = STATE_IDLE;

	private T mList;

	private RelativeLayout mRefreshView; // header view

	private ProgressBar mRefreshProgress;

	private ImageView mRefreshViewImage; // arrow image

	private TextView mRefreshViewText; // state text

	/**
	 * Turns the arrow to -180 degrees when a pull passes the threshold; fillAfter keeps it turned
	 * until cleared.
	 */
	private RotateAnimation mFlipAnimation;

	/**
	 * Turns the arrow back when the pull drops under the threshold again.
	 */
	private RotateAnimation mReverseFlipAnimation;

	/**
	 * Pull in px past which a release refreshes; also the header height while loading.
	 */
	private int mRefreshHeight;

	/**
	 * Minimum downward travel in px before a move counts as a pull rather than a tap.
	 */
	private int mTouchSlop;

	/**
	 * Y of the last ACTION_DOWN; onTouchEvent measures the pull from it.
	 */
	private float mDownY;

	public MyPullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public MyPullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// 60dp in px, for example 120 at density 2.
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mRefreshView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_view, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		// Hidden until a pull, and added first so it sits above the list.
		mRefreshView.setVisibility(View.GONE);
		addView(mRefreshView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRefreshHeight));

		// createList runs inside the base constructor, before any subclass field initializers, so
		// an override must not rely on its own fields.
		mList = createList(context);
		// Height 0 with weight 1 lets the list take whatever height the header leaves.
		addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
	}

	/**
	 * Makes the list shown under the header; called once, while constructing.
	 */
	protected abstract T createList(Context context);

	/**
	 * Tells the subclass's listener of the new state.
	 */
	protected abstract void notifyState(int state);

	public T getList() {
		return mList;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mRefreshView.getLayoutParams();
		lp.height = height;
		mRefreshView.setLayoutParams(lp);
	}

	/**
	 * The listener is notified on every call.
	 */
	private void changeState(int to) {
		switch (to) {
		case STATE_IDLE:
			mRefreshViewImage.clearAnimation();
			// Hiding keeps the last pulled height; the next pull, or LOADING, sets it again.
			mRefreshView.setVisibility(View.GONE);
			break;
		case STATE_PULL:
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshViewImage.setVisibility(View.VISIBLE);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshViewText.setText(R.string.continuetorefresh);
			mRefreshViewImage.clearAnimation();
			// The arrow turns back only when leaving RELEASE; entering PULL from IDLE shows it
			// unturned.
			if (mState == STATE_RELEASE) {
				mRefreshViewImage.startAnimation(mReverseFlipAnimation);
			}
			break;
		case STATE_RELEASE:
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshViewImage.setVisibility(View.VISIBLE);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshViewText.setText(R.string.starttorefresh);
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mFlipAnimation);
			break;
		case STATE_LOADING:
			// Resets the header to the threshold height, since a pull may have stretched it
			// further.
			setHeaderHeight(mRefreshHeight);
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshProgress.setVisibility(View.VISIBLE);
			mRefreshViewText.setText(R.string.refreshloading);
			break;
		}
		mState = to;
		notifyState(mState);
	}

	private boolean isListAtTop() {
		// An invisible or empty list counts as being at its top, so a pull is always allowed
		// there.
		if (mList.getVisibility() != View.VISIBLE || mList.getChildCount() == 0) {
			return true;
		}
		// The first item must be shown with its top not above the padding, so a list scrolled by
		// even one pixel is not at its top.
		return mList.getFirstVisiblePosition() == 0
				&& mList.getChildAt(0).getTop() >= mList.getPaddingTop();
	}

	/**
	 * Takes the gesture when the list is at its top and the finger moves down; never while loading.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == STATE_LOADING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The DOWN still goes to the list; its Y is kept here because onTouchEvent will not
			// see it.
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move larger than the slop is taken: with a 16 px slop, a 20 px move
			// down at the top is intercepted and a 10 px move is not.
			if (event.getY() - mDownY > mTouchSlop && isListAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * The header follows half the finger travel; past mRefreshHeight a release starts loading.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState != STATE_LOADING) {
				// The cast applies to the difference before halving, so this is integer division:
				// 250 px of finger travel gives a 125 px header, which passes a 120 px threshold.
				int pull = (int) (event.getY() - mDownY) / 2;
				if (pull <= 0) {
					// Dragging back above the start point hides the header without refreshing.
					if (mState != STATE_IDLE) {
						changeState(STATE_IDLE);
					}
				} else {
					setHeaderHeight(pull);
					if (pull < mRefreshHeight) {
						if (mState != STATE_PULL) {
							changeState(STATE_PULL);
						}
					} else if (mState != STATE_RELEASE) {
						changeState(STATE_RELEASE);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past the threshold starts loading; releasing below it closes the header.
			if (mState == STATE_RELEASE) {
				refresh();
			} else if (mState == STATE_PULL) {
				changeState(STATE_IDLE);
			}
			break;
		}
		// Returns true for every event, so the rest of the gesture keeps coming here.
		return true;
	}

	/**
	 * call back function, call when head view finish to refresh
	 */
	public void onRefreshComplete() {
		// The listener is told IDLE even when no refresh was running.
		changeState(STATE_IDLE);
	}

	/**
	 * refresh state
	 */
	public void refresh() {
		changeState(STATE_LOADING);
	}

	/**
	 * Triggers a refresh without a drag: the listener hears RELEASE, then LOADING.
	 */
	public void clickrefresh() {
		changeState(STATE_RELEASE);
		refresh();
	}
}
