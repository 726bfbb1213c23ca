/*
 * Pull-to-refresh container: a LinearLayout holding a header (arrow, text, progress bar) and a
 * ScrollView. Both are looked up by id in onFinishInflate, so the widget must be inflated from a
 * layout with those ids before any other method runs. onInterceptTouchEvent takes over a downward
 * drag once the scroll view is at its top. onTouchEvent then feeds each move through
 * applyHeaderHeight and updateRefreshView, which resize the header and move mState between IDLE,
 * PULL and RELEASE. Lifting the finger in RELEASE enters LOADING, which holds until the caller
 * calls onRefreshComplete; transitions made through changeState notify the registered listener.
 */
package com.valtebex.yfhybus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.global.FeatureFunction;

public class MyPullToRefreshScrollView extends LinearLayout {

	/**
	 * A drag moves IDLE to PULL and between PULL and RELEASE; lifting in RELEASE, or calling
	 * refresh or clickrefresh, gives LOADING, and onRefreshComplete or lifting in PULL returns to
	 * IDLE.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_LOADING = 3;

	private int mState;

	private Context mContext;

	private ScrollView mScrollView; // child view , e.g. ScrollView

	private RelativeLayout mRefreshView; // header view

	private ProgressBar mRefreshProgress;

	private ImageView mRefreshViewImage; // arrow image

	private TextView mRefreshViewText; // state text

	public interface OnChangeStateListener {
		void onChangeState(MyPullToRefreshScrollView pullToRefreshView, int state);
	}

	/**
	 * Drag threshold for RELEASE, 60 dp until init scales it to px; the compound assignment casts
	 * back to int, so density 1.5 gives 90 and density 2 gives 120.
	 */
	private int REFRESH_VIEW_HEIGHT = 60;

	/**
	 * Resting header height in dp; setRefreshViewHeight always adds the pull height on top of it.
	 */
	private int TOP_LAYOUTHEIGHT = 48;

	/**
	 * Pull height in px from the last setRefreshViewHeight call other than the reset value 1;
	 * updateRefreshView picks its branch from this previous value, not from the new one.
	 */
	private int mCurRefreshViewHeight = 48;
	/**
	 * Starts false, and changeRefreshView only assigns it the value it already holds, so PULL
	 * (passing true) plays the reverse flip back to 0 degrees and RELEASE (passing false) plays
	 * the flip to -180 degrees.
	 */
	private boolean mCurReleaseState;

	private RotateAnimation mFlipAnimation;

	private RotateAnimation mReverseFlipAnimation;

	private OnChangeStateListener mOnChangeStateListener;

	/**
	 * Finger Y on the last intercepted ACTION_DOWN; every pull height is measured from it.
	 */
	private int mLastMotionY;

	private int mPullDistance;

	/**
	 * Y of the previous event seen by onInterceptTouchEvent, overwritten on every call, even while
	 * loading.
	 */
	private float mInterceptY;

	/**
	 * Set when a move should be taken from the scroll view; cleared before onInterceptTouchEvent
	 * returns.
	 */
	private boolean mScrollingList = false;

	public MyPullToRefreshScrollView(Context context) {
		super(context);
		init(context);
	}

	public MyPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The header grows by half the finger travel since ACTION_DOWN, so a 100 px drag adds 50 px.
	 * mPullDistance keeps the last delta, and the PULL snap-back animation starts from it.
	 */
	private void applyHeaderHeight(MotionEvent event) {
		/*
		 * Sets the new header height based on the history and current motion
		 * event. If we have more than 1 history record, then we need to apply
		 * each one of the historical deltas incrementally to the current view.
		 */
		final int historySize = event.getHistorySize();
		if (historySize > 0) {
			// Each historical sample is measured from the ACTION_DOWN baseline, not from the
			// previous sample, so every call passes an absolute pull height and the last sample
			// wins.
			for (int p = 0; p < historySize; p++) {
				int y = (int) event.getHistoricalY(p);
				updateRefreshView((y - mLastMotionY) / 2);
				mPullDistance = (y - mLastMotionY) / 2;
			}
		} else {
			int y = (int) event.getY();
			updateRefreshView((y - mLastMotionY) / 2);
			mPullDistance = (y - mLastMotionY) / 2;
		}
	}

	private void changeRefreshView(boolean state) {
		if (mCurReleaseState != state) {
			mRefreshViewImage.setImageResource(R.drawable.arrow_down);
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mReverseFlipAnimation);
		} else {
			mCurReleaseState = state;
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mFlipAnimation);
		}
	}

	/**
	 * Updates the header widgets for the target state, then stores it and notifies; the current
	 * state is not checked, so repeating a state replays its text and arrow animation.
	 */
	private void changeState(int to) {
		switch (to) {
		case STATE_IDLE: {
			mRefreshView.setVisibility(View.INVISIBLE);
			// 1 is a reset marker: setRefreshViewHeight then sets the base height and leaves
			// mCurRefreshViewHeight untouched.
			setRefreshViewHeight(1);
			break;
		}
		case STATE_PULL: {
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshViewImage.setVisibility(View.VISIBLE);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshViewText.setText(mContext.getString(R.string.continuetorefresh));
			changeRefreshView(true);
			break;
		}
		case STATE_RELEASE: {
			mRefreshViewImage.setVisibility(View.VISIBLE);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshViewText.setText(mContext.getString(R.string.starttorefresh));
			changeRefreshView(false);
			break;
		}
		case STATE_LOADING: {
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshProgress.setVisibility(View.VISIBLE);
			mRefreshViewText.setText(mContext.getString(R.string.refreshloading));
			// The loading header is the base height plus 100 px, and mCurRefreshViewHeight becomes
			// 100.
			setRefreshViewHeight(100);
			break;
		}
		}
		mState = to;
		notifyStateChanged();
	}

	private void init(Context context) {
		mState = STATE_IDLE;
		mContext = context;
		float density = context.getResources().getDisplayMetrics().density;
		REFRESH_VIEW_HEIGHT *= density;
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);

		// Both rotations turn the arrow about its centre for 250 ms, and fillAfter keeps it at the
		// end angle once the animation stops.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
	}

	public void setRefreshViewHeight(int height) {
		// Height 1 resets the header to the base 48 dp. Any other value is added in px to the base
		// converted with display density, so height 50 at density 2 gives 96 + 50 = 146 px.
		if (height == 1) {
			mRefreshView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					FeatureFunction.dip2px(mContext, TOP_LAYOUTHEIGHT)));
		} else {
			mCurRefreshViewHeight = height;
			mRefreshView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, (int) (mContext
					.getResources().getDisplayMetrics().density
					* TOP_LAYOUTHEIGHT + height)));
		}

	}

	private void updateRefreshView(int height) {

		// A zero or negative pull (finger above its starting point) leaves the header as it is.
		if (height > 0) {
			// With threshold 120 this band is 30 to 119; the initial 48 falls inside it, so the
			// first downward move takes this branch.
			if ((REFRESH_VIEW_HEIGHT / 4 <= mCurRefreshViewHeight) && (mCurRefreshViewHeight < REFRESH_VIEW_HEIGHT)) {
				setRefreshViewHeight(height);
				// The first pull sets mState directly rather than through changeState, so no
				// listener call and no arrow animation happen here.
				if (mState == STATE_IDLE) {
					mRefreshView.setVisibility(View.VISIBLE);
					mRefreshViewText.setText(R.string.continuetorefresh);
					mState = STATE_PULL;
					mRefreshViewImage.setVisibility(View.VISIBLE);
					mRefreshProgress.setVisibility(View.GONE);
				} else {
					// Coming back below the threshold from RELEASE goes through changeState, which
					// turns the arrow back and notifies.
					if (mState != STATE_PULL && mState != STATE_IDLE) {
						// RELEASE and LOADING case
						mRefreshView.setVisibility(View.VISIBLE);
						changeState(STATE_PULL);
					}
				}
			} else if (mCurRefreshViewHeight > REFRESH_VIEW_HEIGHT) {
				// Damps drags past the threshold. With a threshold of 120, a height of 240
				// gives 120 + 120*120*2.45/240 = 267. The extra height approaches threshold*2.45.
				setRefreshViewHeight(height > REFRESH_VIEW_HEIGHT ? (int) (REFRESH_VIEW_HEIGHT + (height - REFRESH_VIEW_HEIGHT)
						* REFRESH_VIEW_HEIGHT * 2.45f / height) : height);

				// The check makes the listener fire once per crossing, not on every move past the
				// threshold.
				if (mState != STATE_RELEASE) {
					changeState(STATE_RELEASE);
				}
			} else {
				// Previous heights under a quarter of the threshold, or exactly at it, only resize
				// the header and keep the state.
				setRefreshViewHeight(height);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean consume = false;
		// lastY holds the previous intercepted Y before mInterceptY is overwritten, giving the
		// movement since that event.
		final float lastY = mInterceptY;
		mInterceptY = event.getY();

		// While loading nothing is intercepted, so the scroll view keeps receiving touches.
		if (mState == STATE_LOADING) {
			return consume;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mLastMotionY = (int) event.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// intercept move event
				if (mScrollView.getScrollY() == 0
						&& ((mInterceptY - lastY) > 5.0f || mState == STATE_PULL || mState == STATE_RELEASE)) {
					mScrollingList = true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				System.out.println("onInterceptTouchEvent.ACTION_CANCEL");
				break;
			}
			}
		}

		// Returning true sends the rest of the gesture to this view's onTouchEvent; the flag is
		// cleared so the next gesture is judged afresh.
		if (mScrollingList) {
			consume = true;

			if (!mScrollingList) {
				consume = true;
			}
			mScrollingList = false;
		}
		return consume;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// As in onInterceptTouchEvent, a touch does not change the header while loading; only
		// onRefreshComplete ends it.
		if (mState == STATE_LOADING) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			// ACTION_DOWN is not handled here, because the baseline Y comes from
			// onInterceptTouchEvent.
			applyHeaderHeight(event);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			System.out.println("onTouchEvent.ACTION_CANCEL--" + mPullDistance + "--" + mCurRefreshViewHeight);
			if (mState == STATE_RELEASE) {
				// Slides the whole layout from an offset of mCurRefreshViewHeight / density px to
				// 0, for example 200 / 2 = 100 px, while refresh() switches the header to its
				// loading height.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mCurRefreshViewHeight
						/ mContext.getResources().getDisplayMetrics().density, 0);
				translateAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
						android.R.anim.accelerate_interpolator));
				translateAnimation.setDuration(300);
				this.startAnimation(translateAnimation);
				// Focus and selection are withdrawn from the scroll view during loading;
				// onRefreshComplete restores them.
				mScrollView.setFocusable(false);
				mScrollView.setSelected(false);
				mRefreshViewImage.clearAnimation();
				refresh();// 刷新
			} else if (mState == STATE_PULL) {
				// Snaps back from the last pull distance, while changeState(STATE_IDLE) collapses
				// the header to its base height at once.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mPullDistance, 0);
				translateAnimation.setDuration(200);
				translateAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
						android.R.anim.accelerate_decelerate_interpolator));
				startAnimation(translateAnimation);
				changeState(STATE_IDLE);
			} else {
				changeState(STATE_IDLE);
			}

			break;
		}
		}

		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public ScrollView getScrollView() {
		return mScrollView;
	}

	@Override
	protected void onFinishInflate() {
		// Every other method dereferences these views, so the inflated layout must contain these
		// ids with these view types.
		mRefreshView = (RelativeLayout) findViewById(R.id.refresh_view);
		mRefreshViewText = (TextView) findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mRefreshProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewImage.setImageResource(R.drawable.arrow_down);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		mScrollView.setSelected(false);
		mScrollView.setFocusable(false);
	}

	private void notifyStateChanged() {
		if (null != mOnChangeStateListener) {
			mOnChangeStateListener.onChangeState(this, mState);
		}
	}

	/**
	 * call back function, call when head view finish to refresh
	 */
	public void onRefreshComplete() {
		mScrollView.setFocusable(true);
		mScrollView.setSelected(true);
		// The header collapses at once; the 600 ms slide from 80 px down to 1 px then eases the
		// layout back, and the header is hidden again when it ends.
		changeState(STATE_IDLE);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 80, 1);
		translateAnimation.setDuration(600);
		translateAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
				android.R.anim.accelerate_decelerate_interpolator));
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRefreshView.setVisibility(View.INVISIBLE);
			}
		});
		startAnimation(translateAnimation);
	}

	/**
	 * refresh state
	 */
	public void refresh() {
		// Lets a caller show the loading header without a drag; the listener receives
		// STATE_LOADING.
		changeState(STATE_LOADING);
	}

	public void clickrefresh() {
		// changeState always stores its target, so the check below always passes and the listener
		// is notified twice, with RELEASE and then LOADING.
		changeState(STATE_RELEASE);
		if (mState == STATE_RELEASE) {
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mCurRefreshViewHeight
					/ mContext.getResources().getDisplayMetrics().density, 0);
			translateAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
					android.R.anim.accelerate_interpolator));
			translateAnimation.setDuration(300);
			this.startAnimation(translateAnimation);
			mScrollView.setFocusable(false);
			mScrollView.setSelected(false);
			mRefreshViewImage.clearAnimation();
			refresh();// 刷新
		}
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null stops notifications.
	 */
	public void setOnChangeStateListener(OnChangeStateListener listener) {
		mOnChangeStateListener = listener;
	}
}
