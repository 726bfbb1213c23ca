/*
 * Shared base for the app's screens, with three pieces of state that subclasses use in a set
 * order. A set-title method must run after setContentView, because each one looks up the title-bar
 * views by id and fills the button fields. A button is shown and wired to the activity as its
 * click listener only when it is given an icon or a text. The progress dialog is built lazily on
 * show and dropped on hide. registerFinishReceiver pairs with onDestroy, so a screen that opted in
 * is closed by the finish broadcast and unregistered once.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.widget.CustomProgressDialog;

/**
 * Base of the app's screens: title bar of title_layout, progress dialog and the finish receiver.
 */
public class BaseActivity extends Activity {

	/**
	 * SettingActivity.logout broadcasts this same literal, so the two strings must stay equal.
	 */
	private static final String ACTION_FINISH = "com.account.intent.action.ACTION_FINISH";

	/**
	 * Each subclass sets this in its onCreate; it is null until then.
	 */
	protected Context mContext;

	/**
	 * findTitleViews fills these; they are null until a set-title method has run, so subclasses
	 * must use them only after that call.
	 */
	protected ImageView mLeftBtn;
	protected ImageView mRightBtn;
	protected TextView mLeftTextBtn;
	protected Button mRightTextBtn;
	protected TextView mPswTextView;

	private CustomProgressDialog progressDialog = null;
	/**
	 * Guards onDestroy, because unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean mIsRegisterFinish = false;

	/**
	 * Title bar with icon buttons; an icon of 0 leaves that button hidden.
	 */
	protected void setTitleContent(int leftIcon, int rightIcon, String title) {
		findTitleViews(title);
		if (leftIcon != 0) {
			mLeftBtn.setImageResource(leftIcon);
			showButton(mLeftBtn);
		}
		if (rightIcon != 0) {
			mRightBtn.setImageResource(rightIcon);
			showButton(mRightBtn);
		}
	}

	/**
	 * Title bar with a left icon and a right text button; 0 or an empty text leaves it hidden.
	 */
	protected void setRightText(int leftIcon, String rightText, String title) {
		findTitleViews(title);
		if (leftIcon != 0) {
			mLeftBtn.setImageResource(leftIcon);
			showButton(mLeftBtn);
		}
		if (!TextUtils.isEmpty(rightText)) {
			mRightTextBtn.setText(rightText);
			showButton(mRightTextBtn);
		}
	}

	/**
	 * Title bar with text buttons on both sides; an empty text leaves that button hidden.
	 */
	protected void setTitleTextContent(String leftText, String rightText, String title) {
		findTitleViews(title);
		if (!TextUtils.isEmpty(leftText)) {
			mLeftTextBtn.setText(leftText);
			showButton(mLeftTextBtn);
		}
		if (!TextUtils.isEmpty(rightText)) {
			mRightTextBtn.setText(rightText);
			showButton(mRightTextBtn);
		}
	}

	private void findTitleViews(String title) {
		mLeftBtn = (ImageView) findViewById(R.id.left_btn);
		mRightBtn = (ImageView) findViewById(R.id.right_btn);
		mLeftTextBtn = (TextView) findViewById(R.id.left_text_btn);
		mRightTextBtn = (Button) findViewById(R.id.right_text_btn);
		((TextView) findViewById(R.id.title)).setText(title);
	}

	private void showButton(View button) {
		button.setVisibility(View.VISIBLE);
		// Every subclass here implements OnClickListener, so its onClick receives the button's
		// clicks; any other activity gets a visible button with no listener.
		if (this instanceof View.OnClickListener) {
			button.setOnClickListener((View.OnClickListener) this);
		}
	}

	public void showProgressDialog(String msg) {
		// The message is set only when the dialog is built, so a second call while the dialog
		// still exists shows the old message, not the new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Dropping the reference makes the next show build a fresh dialog with its own
			// message; a dialog that exists but is not showing is kept.
			progressDialog = null;
		}
	}

	/**
	 * Finishes this screen when ACTION_FINISH is broadcast (forced logout from the lock screens).
	 */
	protected void registerFinishReceiver() {
		// Other apps can't close the screens: NOT_EXPORTED from Android 13 on, the app's own
		// signature permission before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH), Manifest.permission.BROADCAST, null);
		}
		mIsRegisterFinish = true;
	}

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes only this activity; every screen that called registerFinishReceiver has its
			// own receiver and closes on the same broadcast.
			finish();
		}
	};

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		if (mIsRegisterFinish) {
			unregisterReceiver(mFinishReceiver);
			mIsRegisterFinish = false;
		}
		super.onDestroy();
	}
}
