/*
 * Collects a four-digit code from ten digit keys and a delete key, and shows each digit in one of
 * four PasswordTextView boxes. The fourth box's change listener hands the full entry to
 * onInputComplete, which first clears the boxes. Then, by the type extra, it either stores the
 * code after a matching second entry, or compares the code with the password extra and, on a
 * match, may also erase the stored one. State lives in mInput, mFirstInput and the inputTimes
 * countdown. The LOCAL_PASSWORD preferences are written with the synchronous commit before finish,
 * so a caller that gets RESULT_OK already sees them.
 */
package com.valtebex.yfhybus.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.MainActivity;
import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;

/**
 * Four-digit number lock. Int extra "type": 0 sets the password (typed twice), 1 checks it before
 * a consume, 3 checks it and removes it; for 1 and 3 the String extra "password" is the stored
 * one. Success closes with RESULT_OK; five wrong tries sign the user out.
 */
public class NumberLockActivity extends Activity implements OnClickListener {

	private static final int TYPE_SET = 0;
	private static final int TYPE_CHECK = 1;
	/**
	 * Any type other than 0 and 1 takes the checking path in onInputComplete and the localpassword
	 * prompt in onCreate; only 3 also erases the stored password.
	 */
	private static final int TYPE_DELETE = 3;

	/**
	 * A key's position here is the digit it types: btn_zero at 0 appends "0", and R.id.btn_neigh,
	 * at 9, appends "9".
	 */
	private static final int[] DIGIT_BUTTONS = { R.id.btn_zero, R.id.btn_one, R.id.btn_two,
			R.id.btn_three, R.id.btn_four, R.id.btn_five, R.id.btn_six, R.id.btn_seven,
			R.id.btn_eight, R.id.btn_neigh };

	private Context mContext;
	private int mType;
	/**
	 * Password to match in the checking types; when the extra is absent it stays null, no entry
	 * equals it, and every entry counts as a wrong try.
	 */
	private String mPassword;
	/** The first entry while setting a password; null until it is typed. */
	private String mFirstInput;
	/**
	 * Digits typed so far, 0 to 4 characters; its length is also the index of the next box to
	 * fill.
	 */
	private String mInput = "";
	/**
	 * Wrong tries left in the checking types; it only counts down and is never reset while this
	 * activity lives.
	 */
	private int inputTimes = 5;
	private TextView mInfoText;
	private LinearLayout mPassLayout;
	private PasswordTextView[] mPassViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.number_lock);
		mType = getIntent().getIntExtra("type", TYPE_SET);
		mPassword = getIntent().getStringExtra("password");

		mInfoText = (TextView) findViewById(R.id.tv_info);
		mPassLayout = (LinearLayout) findViewById(R.id.ll_pass);
		// Boxes in order, so mPassViews[n] shows the digit at position n of mInput.
		mPassViews = new PasswordTextView[] { (PasswordTextView) findViewById(R.id.et_pwd1),
				(PasswordTextView) findViewById(R.id.et_pwd2),
				(PasswordTextView) findViewById(R.id.et_pwd3),
				(PasswordTextView) findViewById(R.id.et_pwd4) };
		for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
			findViewById(DIGIT_BUTTONS[i]).setOnClickListener(this);
		}
		findViewById(R.id.btn_delete).setOnClickListener(this);

		// The last box reports after it has masked its digit, so the fourth digit shows briefly
		// before the entry is checked.
		mPassViews[3].setOnTextChangedListener(new PasswordTextView.OnTextChangedListener() {
			@Override
			public void textChanged(String text) {
				// The listener also fires when clearInput blanks this box, but by then mInput is
				// already empty, so the entry is not checked twice.
				if (mInput.length() == 4) {
					onInputComplete(mInput);
				}
			}
		});

		if (mType == TYPE_SET) {
			mInfoText.setText(getString(R.string.please_input_fourpassword));
		} else if (mType == TYPE_CHECK) {
			mInfoText.setText(getString(R.string.input_consume_pwd));
		} else {
			mInfoText.setText(getString(R.string.please_input_localpassword));
		}
	}

	@Override
	public void onClick(View v) {
		// Keys are ignored while four digits wait to be checked.
		if (mInput.length() == 4) {
			return;
		}
		if (v.getId() == R.id.btn_delete) {
			// With nothing typed, the delete key does nothing.
			if (mInput.length() > 0) {
				// The box cleared is the one holding the last digit: with "12" typed, that is
				// mPassViews[1].
				mPassViews[mInput.length() - 1].setTextContent("");
				mInput = mInput.substring(0, mInput.length() - 1);
			}
			return;
		}
		for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
			if (v.getId() == DIGIT_BUTTONS[i]) {
				// Appending first makes length minus 1 the index of the box for this digit: typing
				// 7 after "12" gives "127" and fills mPassViews[2].
				mInput = mInput + i;
				mPassViews[mInput.length() - 1].setTextContent(String.valueOf(i));
			}
		}
	}

	private void clearInput() {
		// mInput is emptied before the boxes, so the textChanged call from blanking the fourth box
		// sees length 0 and does not re-enter onInputComplete.
		mInput = "";
		for (int i = 0; i < mPassViews.length; i++) {
			mPassViews[i].setTextContent("");
		}
	}

	private void onInputComplete(String input) {
		// Clearing comes first in every branch, so a retry or the confirmation starts from empty
		// boxes.
		clearInput();
		if (mType == TYPE_SET) {
			// First entry of the pair: it is kept, and the same four boxes then ask for the
			// confirmation.
			if (mFirstInput == null) {
				mFirstInput = input;
				mInfoText.setText(getString(R.string.please_input_localpassword_confirm));
			} else if (mFirstInput.equals(input)) {
				SharedPreferences sharePreferences = getSharedPreferences(
						"LOCAL_PASSWORD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharePreferences.edit();
				editor.putString("locacpassword", input);
				editor.putBoolean("haslocalpassword", true);
				editor.putString("passwordType", "number");
				editor.commit();
				Toast.makeText(mContext, mContext.getString(R.string.set_localpassword_success),
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				// The first entry is kept; the confirmation is asked again.
				shake();
				mInfoText.setText(getString(R.string.confirm_pwd_error));
			}
		} else if (input.equals(mPassword)) {
			if (mType == TYPE_DELETE) {
				SharedPreferences sharePreferences = getSharedPreferences(
						"LOCAL_PASSWORD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharePreferences.edit();
				editor.putBoolean("haslocalpassword", false);
				editor.putString("locacpassword", "");
				editor.putString("passwordType", "");
				editor.commit();
				Toast.makeText(mContext, mContext.getString(R.string.delete_pwd_success),
						Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_OK);
			finish();
		} else {
			// Five tries in all, as on the gesture lock screens; the fifth signs the user out.
			inputTimes--;
			if (inputTimes == 0) {
				reLogin();
			} else {
				shake();
				// The string resource receives the remaining count, for example 4 after the first
				// wrong entry.
				mInfoText.setText(getString(R.string.number_lock_tries_left, inputTimes));
			}
		}
	}

	private void shake() {
		// The layout moves up to 10dp sideways (20 px at density 2); CycleInterpolator(7) swings
		// it seven times to either side of its rest place within the 700 ms, about 100 ms per
		// swing.
		TranslateAnimation animation = new TranslateAnimation(0, 10 * getResources()
				.getDisplayMetrics().density, 0, 0);
		animation.setInterpolator(new CycleInterpolator(7));
		animation.setDuration(700);
		mPassLayout.startAnimation(animation);
	}

	// Clears the local password and the login state, then signs out, as InputLockActivity does.
	private void reLogin() {
		// Both preference files are written with the synchronous commit before the broadcasts go
		// out, so receivers read the signed-out state.
		SharedPreferences sharePreferences = getSharedPreferences(
				"LOCAL_PASSWORD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		editor.putBoolean("haslocalpassword", false);
		editor.putString("locacpassword", "");
		editor.commit();
		SharedPreferences preferences = getSharedPreferences("login_shared",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.remove("login");
		editor.commit();
		BusCommon.setUid("");
		FeatureFunction.stopService(mContext);
		sendBroadcast(new Intent("com.account.intent.action.ACTION_FINISH"));
		sendBroadcast(new Intent(MainActivity.ACTION_LOGIN_OUT));
		finish();
	}
}
