/*
 * Signs a user in with an 11-character username and a password. checkLogin validates the input and
 * the network, posts a progress message, then calls getLogin. getLogin runs the request on a
 * worker thread and reports back through mHandler, whose cases hide the dialog and show toasts. On
 * success the user is saved, the uid is set, and the activity finishes with RESULT_OK. Results
 * from the register and complete requests are passed on to this activity's caller, a second back
 * press within two seconds finishes with RESULT_CANCELED, and touching the root layout hides the
 * keyboard.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.LoginResult;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

/**
 * 用户登录页面
 * */

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	public ImageView mBackBtn;
	private EditText mUserNameText;
	private EditText mPasswordText;
	private Button mLoginAnonyBtn;
	private Button mLoginBtn;
	private TextView mForgetPwdView;
	private TextView mRegisterView;
	private RelativeLayout mRootLayout;
	/**
	 * Result code from the register screen that keeps this activity open; onActivityResult
	 * forwards any other register result and finishes.
	 */
	public static final int RESULT_FINISH = 9874;

	/**
	 * Request codes matched in onActivityResult to decide which results are forwarded to this
	 * activity's caller.
	 */
	public static final int REGISTER_REQUEST = 11123;
	public static final int COMPLETE_REQUEST = 15413;
	public static final String FORGET_PSW = "forget_psw";
	public static final String REGISTER = "register";
	public static final String FINISH_ACTION = "finish_action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.login);
		registerFinishReceiver();
		initComponent();
	}

	private void initComponent() {
		setTitleContent(0, 0, mContext.getString(R.string.login));
		mLeftBtn.setOnClickListener(this);		
		mRootLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		mRootLayout.setOnTouchListener(this);
		mUserNameText = (EditText) findViewById(R.id.username);
		mPasswordText = (EditText) findViewById(R.id.password);
		
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginBtn.setOnClickListener(this);
		mForgetPwdView = (TextView) findViewById(R.id.forget_btn);
		mForgetPwdView.setOnClickListener(this);
		mRegisterView = (TextView) findViewById(R.id.register_btn);
		mRegisterView.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN hides the keyboard; every event is then passed to Activity.onTouchEvent
		// and its result is returned.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.register_btn:
			Intent registerIntent = new Intent(mContext, RegisterActivity.class);
			startActivityForResult(registerIntent, REGISTER_REQUEST);
			break;
		case R.id.login_btn:
			checkLogin();
			break;
		case R.id.forget_btn:
			Intent forgetIntent = new Intent(mContext, ForgetPswActivity.class);
			startActivity(forgetIntent);
			break;
		default:
			break;
		}
	}

	public void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager!=null && activity.getCurrentFocus()!=null){
	        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	               
	    } 
    }

	private void checkLogin() {
		hideKeyboard(this);
		// Both fields are trimmed first, so surrounding spaces do not count toward the
		// 11-character length check.
		String username = mUserNameText.getText().toString().trim();
		String password = mPasswordText.getText().toString().trim();
		// The checks run in order: empty username, length not 11, empty password, no network. The
		// first failure shows its toast and stops. Example: "1380013800" has 10 characters, so the
		// wrong-number toast appears even when the password is empty.
		if (username.equals("")) {
			Toast.makeText(mContext, R.string.please_input_username,
					Toast.LENGTH_SHORT).show();
		} else if (username.length()!=11) {
			Toast.makeText(mContext, R.string.please_input_correct_mobile_num,
					Toast.LENGTH_SHORT).show();
		}  else if (password.equals("")) {
			Toast.makeText(mContext, R.string.please_input_password,
					Toast.LENGTH_SHORT).show();
		}else if(!BusCommon.verifyNetwork(mContext)){
			Toast.makeText(mContext, R.string.network_error,
					Toast.LENGTH_SHORT).show();
		} else {
			// The progress dialog is shown through the handler before the worker thread starts.
			// Each message the worker later sends (HIDE_PROGRESS_DIALOG, LOGIN_FAILED_PROMPT,
			// MSG_TIME_OUT_EXCEPTION, MSG_LOAD_ERROR) hides it again.
			Message message = new Message();
			message.what = MainActivity.SHOW_PROGRESS_DIALOG;
			message.obj = mContext.getString(R.string.loading_login);
			mHandler.sendMessage(message);
			getLogin(username,password);
		}
	}

	@Override
	protected void onResume() {
		Log.e("LoginActivity", "onResume");
		super.onResume();
	}
	@Override
	protected void onPause() {
		Log.e("LoginActivity", "onPause");
		super.onPause();
	}

	/**
	 * Runs on the main thread and receives the worker's messages. Every case except
	 * SHOW_PROGRESS_DIALOG hides the progress dialog, and the error cases also show a toast.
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
				break;
			case MainActivity.MSG_NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case MainActivity.MSG_LOAD_ERROR:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case MainActivity.MSG_TIME_OUT_EXCEPTION:
				hideProgressDialog();
				String errorMsg = (String) msg.obj;
				if (errorMsg == null || errorMsg.equals("")) {
					errorMsg = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				break;
			case MainActivity.LOGIN_FAILED_PROMPT:
				hideProgressDialog();
				Toast.makeText(mContext,
						mContext.getString(R.string.not_user_account),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The request runs on a new thread so the network call stays off the main thread; the outcome
	 * reaches the UI as messages to mHandler, while setResult and finish are called directly from
	 * the worker.
	 */
	private void getLogin(final String username,final String password) {

		new Thread() {
			@Override
			public void run() {
				try {
					LoginResult loginResult=	BusCommon.getFimilarInfo().getLogin(username,password);
					if (loginResult!=null) {
						 // Success needs a non-null mState with code 0; a null mState falls
						 // through to the else branch, which reports the login_error text.
						 if (loginResult.mState != null && loginResult.mState.code == 0){
							 
							 if (loginResult.mUser != null) {
								
								 // Only roleid 2 is accepted. That user is saved and its uid set
								 // before RESULT_OK and finish. Any other role gets LOGIN_FAILED_PROMPT,
								 // and nothing is saved.
								 if(loginResult.mUser.roleid==2){
									BusCommon.saveLoginResult(mContext, loginResult.mUser);
									BusCommon.setUid(loginResult.mUser.uid);
									mHandler.sendEmptyMessage(MainActivity.HIDE_PROGRESS_DIALOG);
									setResult(Activity.RESULT_OK);
									finish();
								}else {
									mHandler .sendEmptyMessage(MainActivity.LOGIN_FAILED_PROMPT);
								}
						  } else {
							 // Code 0 without a user sends MSG_LOAD_ERROR with no obj, so the
							 // handler shows the load_error text.
							 mHandler.sendEmptyMessage(MainActivity.MSG_LOAD_ERROR);
						  }
						 }else {// 服务端返回状态码非0，弹出错误信息
							// A non-zero code is reported through the timeout case, carrying the
							// server's errorMsg when it is non-empty and the login_error text
							// otherwise.
							Message message = new Message();
							message.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
							if (loginResult.mState != null
									&& loginResult.mState.errorMsg != null
									&& !loginResult.mState.errorMsg.equals("")) {
								message.obj = loginResult.mState.errorMsg;
							} else {
								message.obj = mContext
										.getString(R.string.login_error);
							}
							mHandler.sendMessage(message);
						}
					} else {
						// A null result is reported as a load error with the login_error text.
						Message message = new Message();
						message.what = MainActivity.MSG_LOAD_ERROR;
						message.obj = mContext.getString(R.string.login_error);
						mHandler.sendMessage(message);
					}
				} catch (BusException e) {
					// Any BusException is shown as the timeout text, whatever its cause.
					Message msg = new Message();
					msg.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
					msg.obj = mContext.getString(R.string.timeout);
					mHandler .sendMessage(msg);
				}

			}
		}.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Time of the last back press that showed the exit prompt, in milliseconds; 0 means no press
	 * yet.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a first press at time t shows the toast and stores t. A second press at
			// t+1500 gives 1500, which is not above 2000, so the activity finishes with
			// RESULT_CANCELED. A press at t+2500 shows the toast again and resets exitTime.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次返回键退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			// A back key-down is consumed in both branches, and every other key goes to the
			// superclass.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGISTER_REQUEST:
			// Any register result other than RESULT_FINISH, RESULT_CANCELED included, is forwarded
			// to the caller and this activity closes; RESULT_FINISH keeps the login screen open.
			if (resultCode != RESULT_FINISH) {
				setResult(resultCode);
				finish();
			}
			break;
		case COMPLETE_REQUEST:
			// A COMPLETE_REQUEST result is always forwarded unchanged and the activity finishes.
			setResult(resultCode);
			finish();

			break;
		}
	}

}
