/*
 * Records a new gesture password in two passes. The first drawing of at least two cells is copied
 * and kept. A second drawing must equal it before the pattern is turned into a string and saved in
 * the LOCAL_PASSWORD preferences, together with the lock flag and a gesture type. A too-short
 * drawing is rejected with a toast in either pass, and a mismatched confirmation is shown as wrong
 * while the first pattern is kept.
 */
package com.valtebex.yfhybus.lock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.lock.LockPatternView.Cell;
import com.valtebex.yfhybus.lock.LockPatternView.DisplayMode;
import com.valtebex.yfhybus.lock.LockPatternView.OnPatternListener;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity  extends Activity implements OnPatternListener, OnClickListener{
	
	private static final String TAG = "LockSetupActivity";
	private LockPatternView lockPatternView;
	private List<Cell> choosePattern;
	private ImageView mBackBtn;
	private TextView mTitleTextView;
	Context mContext;
	TextView showInfo;
	
	boolean isSetFirst = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		mContext = this;
		showInfo = (TextView) findViewById(R.id.show_set_info);
		showInfo.setText(mContext.getString(R.string.create_gesture));
		// null marks the first pass; onPatternDetected fills it on the first valid drawing, and
		// nothing shown resets it.
		choosePattern = null;
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
		
	}

	@Override
	public void onClick(View v) {
		// finish() without setResult, so the caller receives RESULT_CANCELED.
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}

	@Override
	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");
	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");
	}

	// The first pattern is remembered; a matching second one is saved as the password.
	@Override
	public void onPatternDetected(List<Cell> pattern) {
		Log.d(TAG, "onPatternDetected");
		// An empty or one-cell drawing is rejected: size 1 shows the too-short toast and switches
		// the view to Wrong mode, and choosePattern is left as it was.
		if (pattern.size() < 2) {
			Toast.makeText(this,
					R.string.lockpattern_recording_incorrect_too_short,
					Toast.LENGTH_LONG).show();
			lockPatternView.setDisplayMode(DisplayMode.Wrong);
		} else {
			if (choosePattern == null) {
				// A copy is kept, so later changes to the passed list cannot alter the saved first
				// pattern.
				choosePattern = new ArrayList<Cell>(pattern);
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				showInfo.setText(getString(R.string.please_input_localpassword_confirm));
			} else {
				if (choosePattern.equals(pattern)) {
					SharedPreferences sharePreferences = getSharedPreferences(
							"LOCAL_PASSWORD", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharePreferences.edit();
					// Saved under the same key that the lock screens' reLogin blanks; the unlock
					// screens get the pattern as an intent extra.
					editor.putString("locacpassword",
							LockPatternView.patternToString(choosePattern));
					editor.putBoolean("haslocalpassword", true);
					// Records that the local password is a gesture, alongside the flag that turns
					// the lock on.
					editor.putString("passwordType", "gesture");
					editor.commit();
					Toast.makeText(
							mContext,
							mContext.getString(R.string.set_gesture_psw_success),
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					// The first pattern is kept, so the next attempt is checked against it again
					// instead of starting over.
					lockPatternView.setDisplayMode(DisplayMode.Wrong);
					lockPatternView.enableInput();
				}
			}
		}
	}

}
