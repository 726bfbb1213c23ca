/*
 * Horizontally auto-scrolling RecyclerView: a Timer sends message 1 to mHandler every 3 s, and the
 * handler scrolls by one step of screen width plus 40 px, reversing when the checks on
 * currentPosition trip. onScrolled derives currentPosition from the first visible child, and
 * dataSize, set through setDataSize, is the forward bound. Touching stops the timer and lifting or
 * cancelling restarts it, as do detaching from and attaching to a window. The item scroll listener
 * hears of the first visible child on every layout and whenever that child changes during
 * scrolling.
 */
package com.valtebex.yfhybus.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class MyRecyclerView extends RecyclerView {

    public interface OnItemScrollChangeListener {
        public void onChange(View view, int position);
    }// end interface

    private MyRecyclerView myRecyclerView;
    private View mCurrentView;

    /**
     * Step size in px, set in the constructor to the screen width plus 40, for example 1080 + 40 =
     * 1120.
     */
    private int directionX = 100;
    private int currentPosition = 0;
    private int mScreenWidth;
    private int keepTime = 0;
    int scrollStep = 100;
    private OnItemScrollChangeListener mItemScrollChangeListener;
    private int dataSize = 0;
    private Timer mUpdateTimer;
    private TimerTask mUpdateTimerTask;
    // Auto-scroll step; the direction flips at either end of the list
    private Handler mHandler = new Handler(){
    	// A Handler built without a Looper binds to the constructing thread's looper, so ticks
    	// sent from the Timer thread run the scroll on that thread.
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:

    			// With dataSize 5, first visible position 4 and one attached child,
    			// currentPosition is 5, so the step turns backward.
    			if (currentPosition >= dataSize) {
    				if (keepTime > 0 && scrollStep > 0) {
    					keepTime--;

    				} else {
    					scrollStep = -directionX;
    					keepTime = 0;
    				}
    			}
    			// This check runs after the end check, so when both hold (for example with
    			// dataSize 0 or all items on screen) the step ends up forward; before any scroll
    			// currentPosition is 0 and this holds.
    			if (currentPosition <= getChildCount() + 1) {
    				if (keepTime > 0 && scrollStep < 0) {
    					keepTime--;
    				} else {
    					Log.v("Location", "INININININI");
    					scrollStep = directionX;
    					keepTime = 0;
    				}
    			}
    			smoothScrollBy(scrollStep, getScrollY());
    			break;
    		default:
    			break;
    		}
    		super.handleMessage(msg);
    	};
    };
 

    private Context mContext;
    public MyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// RecyclerView itself calls onScrollStateChanged/onScrolled below.
		mContext = context;
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		directionX = outMetrics.widthPixels + 40;
		scrollStep = directionX;
		
		myRecyclerView = this;
		// Ticking starts here already; startUpdateTimer cancels any running timer, so the restart
		// in onAttachedToWindow leaves only one.
		startUpdateTimer(3000);
	}

    /**
     * Sets a listener that is called when the first visible child changes.
     * 
     * @param listener
     */
    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        mItemScrollChangeListener = listener;
    }// end func
    
    public void setDataSize(int dataSize) {
    	this.dataSize = dataSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reports on every layout, even when the first child is unchanged.
        mCurrentView = getChildAt(0);
        if (mItemScrollChangeListener != null)
            mItemScrollChangeListener.onChange(mCurrentView, getChildPosition(mCurrentView));
    }

    @Override
    public void onScrollStateChanged(int newState) {
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // currentPosition is the first visible position plus the attached child count, for example
        // 3 + 2 = 5.
        View newView = getChildAt(0);
        if (newView != null) {
            if (newView != mCurrentView) {
                mCurrentView = newView;
                if (mItemScrollChangeListener != null)
                    mItemScrollChangeListener.onChange(mCurrentView, getChildPosition(mCurrentView));
                // Updated with or without an item scroll listener, for the end checks of the ticks.
                currentPosition = getChildPosition(mCurrentView) + getChildCount();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The timer stops while a finger is down or moving, so auto-scroll does not fight the
            // drag.
            stopUpdateTimer();
            break;
        case MotionEvent.ACTION_UP:
        	startUpdateTimer(3000);
            break;
        case MotionEvent.ACTION_MOVE:
            stopUpdateTimer();
            break;
        case MotionEvent.ACTION_CANCEL:
            startUpdateTimer(3000);
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }// end func
    
    private void startUpdateTimer(int time) {
    	// Cancels any earlier timer first, so only one sends ticks.
    	if (mUpdateTimer != null) {
    		mUpdateTimer.cancel();
        	mUpdateTimer.purge();
        	mUpdateTimer = null;
    	}
    	mUpdateTimer = new Timer();
    	mUpdateTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
    	// The first tick always comes after 3000 ms; the time argument sets only the interval.
    	mUpdateTimer.schedule(mUpdateTimerTask, 3000, time);
    }
    
    /**
     * Auto-scroll runs only while the view is in a window: leaving it cancels the timer, and
     * coming back starts it again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startUpdateTimer(3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopUpdateTimer();
        super.onDetachedFromWindow();
    }

    private void stopUpdateTimer() {
    	if (mUpdateTimer != null) {
        	mUpdateTimer.cancel();
        	mUpdateTimer.purge();
        	mUpdateTimer = null;
    	}
    }


}// end class
