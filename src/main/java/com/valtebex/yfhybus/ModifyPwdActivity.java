/*
 * Lets a logged-in user change their password. It reads and checks three fields on the UI thread,
 * sends the change request on a worker thread, and reports results as messages to mHandler, which
 * shows progress and toasts. The login record in user must be loaded by initComponent before
 * checkModify runs. The old password is checked against that record's hashed password, and after
 * success the record's password is replaced with the hash of the new one and saved back.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.MD5;
import com.valtebex.yfhybus.net.BusException;

/**
 * 
 * 类概述和功能说明
 * 修改密码功能界面
 * 
 */
public class ModifyPwdActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Inclusive bounds on the trimmed new password's length, checked in checkModify; any new
	 * password from 1 to 50 characters passes this test.
	 */
	private static final int MAX_LENGTH = 50;
	private static final int MIN_LENGTH = 1;
	private String mOldPwd;
	private String mPwd;
	private String mConfirmPwd;
	private EditText mOldPwdText;
	private EditText mPwdText;
	private EditText mConfirmPwdText;
	private Button mModifyBtn;
	private LinearLayout mRootLayout;
	public SharedPreferences mPreferences;
	/**
	 * Login record loaded once in initComponent. Its password field holds an MD5 string that the
	 * hashed old-password input must equal, and it is overwritten after a successful change.
	 */
	private User user;
	
	/**
	 * Bound to the thread that created the activity, so the worker thread in modifyPwd posts here
	 * rather than touching dialogs or toasts itself. HIDE_PROGRESS_DIALOG also means success,
	 * which is why it shows the success toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MainActivity.SHOW_PROGRESS_DIALOG:
				showProgressDialog((String) msg.obj);
				break;
			case MainActivity.HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				Toast.makeText(mContext, mContext.getString(R.string.modify_pwd_successfully),
						Toast.LENGTH_SHORT).show();
				break;
				
			case MainActivity.MSG_NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
				
			// Server refusals from modifyPwd arrive under this code as well, carrying the server's
			// errorMsg; a null or empty text falls back to the generic timeout string.
			case MainActivity.MSG_TIME_OUT_EXCEPTION:
				hideProgressDialog();
				String timeoutMsg = (String) msg.obj;
				if (timeoutMsg == null || timeoutMsg.equals("")) {
					timeoutMsg = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeoutMsg, Toast.LENGTH_LONG).show();
				break;
				
			case MainActivity.MSG_LOAD_ERROR:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// Prefers the detail text carried in obj and falls back to the generic
				// modify-failed string when it is null or empty.
				if (error_Detail != null && !error_Detail.equals("")){
					Toast.makeText(mContext, error_Detail,
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, R.string.modify_pwd_failed,
							Toast.LENGTH_LONG).show();
				}
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd_layout);
		// Has to be set before initComponent, which uses mContext for strings and for loading the
		// login record.
		mContext = this;
		registerFinishReceiver();
		initComponent();
	}
	
	private void initComponent() {
		// Must run before any click reaches checkModify, which dereferences user.
		user = BusCommon.getLoginResult(mContext);
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.modify_password));
		mLeftBtn.setOnClickListener(this);
		mPreferences = getSharedPreferences(
				"remenber_shared", MODE_PRIVATE);

		mModifyBtn = (Button) findViewById(R.id.modifybtn);
		mModifyBtn.setText(mContext.getString(R.string.modify));
		mModifyBtn.setOnClickListener(this);

		mRootLayout = (LinearLayout) findViewById(R.id.rootlayout);
		// Lets a tap on empty background hide the soft keyboard through onTouch.
		mRootLayout.setOnTouchListener(this);
		mOldPwdText = (EditText) findViewById(R.id.old_pwd);
		mOldPwdText.setHint(mContext.getString(R.string.old_password));
		
		mPwdText = (EditText) findViewById(R.id.password);
		mPwdText.setHint(mContext.getString(R.string.new_password));
		
		mConfirmPwdText = (EditText) findViewById(R.id.confirmpwd);
		mConfirmPwdText.setHint(mContext.getString(R.string.confirm_new_password));
		
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the press-down of Back is handled: RESULT_FINISH goes to the caller, and returning
		// true keeps the default back handling from running as well.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			setResult(LoginActivity.RESULT_FINISH);
			this.finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/*
	 * 发送修改密码请求
	 */
	private void modifyPwd(final String oldPwd, final String pwd) {
		// The progress message is queued before the thread starts, so the dialog is shown before
		// any result message reaches the same handler queue.
		final Message signMessage = new Message();
		signMessage.obj = mContext.getResources().getString(R.string.modify_loading);
		signMessage.what = MainActivity.SHOW_PROGRESS_DIALOG;
		mHandler.sendMessage(signMessage);
		new Thread() {
			@Override
			public void run() {
				try {
					AppState state = BusCommon.getFimilarInfo().modifyPassword(oldPwd, pwd);
					// Only code 0 is success; a null state or any other code goes to the error
					// branch.
					if (state != null && state.code == 0){
						mHandler.sendEmptyMessage(MainActivity.HIDE_PROGRESS_DIALOG);
						MD5 md5 = new MD5();
						
						// Stores the hash of the new plain password so a later checkModify
						// compares against it. For example, after changing to "abc", the
						// old-password check expects the hash of "abc".
						user.password = md5.get32MD5Str(pwd);
						BusCommon.saveLoginResult(mContext, user);
						finish();
					}else{
						Message errorMessage = new Message();
						errorMessage.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
						if (state != null && (state.errorMsg != null && !state.errorMsg.equals(""))){
							errorMessage.obj = state.errorMsg;
						}else{
							errorMessage.obj = mContext.getString(R.string.modify_pwd_failed);
						}
						mHandler.sendMessage(errorMessage);
					}
				} catch (BusException e) {
					// Every BusException is reported as a timeout, whatever its cause.
					Message timeoutMessage = new Message();
					timeoutMessage.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
					timeoutMessage.obj = mContext.getString(R.string.timeout);
					mHandler.sendMessage(timeoutMessage);
				}
			}
		}.start();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure with one toast: old password
	 * empty, old password wrong, new password empty, length out of range, confirmation mismatch,
	 * no network. Only when all pass is modifyPwd called. For example, a correct old password with
	 * new "abc" and confirm "abd" shows confirm_pwd_error and sends nothing.
	 */
	private void checkModify() {
		
		mOldPwd = mOldPwdText.getText().toString().trim();
		mPwd = mPwdText.getText().toString().trim();
		mConfirmPwd = mConfirmPwdText.getText().toString().trim();
		MD5 md5 = new MD5();
		String oldPsw = md5.get32MD5Str(mOldPwd);

		// Testing for empty input first means a blank field is reported as missing rather than as
		// a wrong password.
		if (mOldPwd.equals("")){
			Toast.makeText(mContext, mContext.getString(R.string.please_input_old_pwd),
					Toast.LENGTH_SHORT).show();
		}else if (!oldPsw.equals(user.password)){
			Toast.makeText(mContext, mContext.getString(R.string.input_old_pwd_fail),
					Toast.LENGTH_SHORT).show();
		}else if (mPwd.equals("")) {
			Toast.makeText(mContext, mContext.getString(R.string.please_input_new_password),
					Toast.LENGTH_SHORT).show();
		} else if (mPwd.length() < MIN_LENGTH || mPwd.length() > MAX_LENGTH) {
			Toast.makeText(mContext, mContext.getString(R.string.input_signup_pwd_short),
					Toast.LENGTH_SHORT).show();
		} else if (!mConfirmPwd.equals(mPwd)) {
			Toast.makeText(mContext, mContext.getString(R.string.confirm_pwd_error),
					Toast.LENGTH_SHORT).show();
		} else if (!BusCommon.verifyNetwork(mContext)) {
			Toast.makeText(mContext, mContext.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else {
			modifyPwd(mOldPwd, mPwd);
		}
	}
	
	/**
	 * 隐藏软键盘
	 * 
	 * @param activity
	 */
	public void hideKeyboard(Activity activity) {
		// Asks for the service through the application context. It does nothing when no view holds
		// focus, since the window token comes from the focused view.
		InputMethodManager inputManager = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (inputManager != null && activity.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.modifybtn:
			hideKeyboard(this);
			checkModify();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard on press-down only, then returns the activity's onTouchEvent result,
		// so this listener does not itself claim the touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}
}
