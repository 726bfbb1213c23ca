/*
 * A lock gate that the user must pass by redrawing the stored gesture, which arrives as the
 * "password" intent extra and is parsed in onCreate. A match only returns RESULT_OK and closes,
 * leaving every preference unchanged. Five misses, or a tap on the forgot-password text, run
 * reLogin instead, which clears the local lock and the saved login, stops the service and
 * broadcasts a sign-out.
 */
package com.valtebex.yfhybus.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.MainActivity;
import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.lock.LockPatternView.Cell;
import com.valtebex.yfhybus.lock.LockPatternView.OnPatternListener;

import java.util.List;

public class InputLockActivity extends Activity implements OnPatternListener,
		OnClickListener {
	private static final String TAG = "InputLockActivity";
	private LockPatternView lockPatternView;
	private List<Cell> lockPattern;
	/**
	 * Attempts left: with 5, the fifth consecutive miss reaches 0 and signs the user out.
	 */
	int inputTimes = 5;
	TextView showInfo;
	TextView errorTip;
	ImageView mHeaderImageView;
	TextView forgetPassword;
	ImageLoader mImageLoader = new ImageLoader();
	String mPassword;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the platform throws if it
		// is called after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mPassword = getIntent().getStringExtra("password");
		setContentView(R.layout.activity_lock);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		lockPattern = LockPatternView.stringToPattern(mPassword);
		mHeaderImageView = (ImageView) findViewById(R.id.header);
		showInfo = (TextView) findViewById(R.id.show_set_info);
		errorTip = (TextView) findViewById(R.id.error_tip);
		forgetPassword = (TextView) findViewById(R.id.forget_password);
		forgetPassword.setOnClickListener(this);
		// Unlike the delete screen, which shows a gray default header, this one shows the app
		// logo.
		mHeaderImageView.setBackgroundResource(R.drawable.logo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHeaderImageView.setImageBitmap(null);
		// Frees the loader's image buffer after detaching the header bitmap; System.gc() only
		// hints the runtime to collect.
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		System.gc();
	}

	// The back key is swallowed so the lock screen cannot be skipped.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<Cell> pattern) {
		// No preferences change on success, so the caller learns of the unlock only through
		// RESULT_OK.
		if (pattern.equals(lockPattern)) {
			setResult(RESULT_OK);
			finish();
		} else {
			inputTimes--;
			if (inputTimes == 0) {
				reLogin();
			} else {
				// Shows how many tries remain, for example 4 after the first miss.
				errorTip.setText("密码错误，还可以再试" + (inputTimes) + "次");
				showInfo.setText(getString(R.string.input_times_tip));
				// Clears the rejected drawing and enables input again for the next try.
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
			}
		}
	}

	// Clears the local gesture password and the login state, then signs out.
	private void reLogin() {
		SharedPreferences sharePreferences = getSharedPreferences(
				"LOCAL_PASSWORD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		editor.putBoolean("haslocalpassword", false);
		// The stored pattern is blanked and the flag is cleared, so no gesture lock remains after
		// sign-out.
		editor.putString("locacpassword", "");
		editor.commit();
		SharedPreferences preferences = getSharedPreferences("login_shared",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Removing the saved login means the user must sign in again.
		editor.remove("login");
		editor.commit();
		BusCommon.setUid("");
		FeatureFunction.stopService(mContext);
		// Broadcasts the account finish action and the main screen's logout action before this
		// screen closes.
		sendBroadcast(new Intent("com.account.intent.action.ACTION_FINISH"));
		sendBroadcast(new Intent(MainActivity.ACTION_LOGIN_OUT));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_password:
			reLogin();
			break;
		}
	}

}
