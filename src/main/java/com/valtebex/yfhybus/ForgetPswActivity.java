/*
 * Resets a forgotten password by phone number in two steps: first request an SMS verification
 * code, then submit the phone, the code and the new password. Both steps validate input on the
 * main thread, run network calls on new worker threads and report back through mHandler. Its cases
 * drive the progress dialog, toasts, alert dialogs and a 180-second countdown on the get-code
 * button. The countdown uses a java.util.Timer that posts one tick per second. mTotalSeconds is
 * changed only inside the handler, and onDestroy stops the timer. The back key and the back button
 * both set LoginActivity.RESULT_FINISH before finishing.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.RegisterResult;
import com.valtebex.yfhybus.entity.VerifyCode;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPswActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{

    /**
     * Inclusive bounds on the trimmed new-password length checked in checkSignUp: 6 and 20
     * characters pass, 5 and 21 fail.
     */
    private static final int MAX_LENGTH = 20;
    private static final int MIN_LENGTH = 6;

    /**
     * The public MSG_ constants serve both as msg.what values for mHandler and as msg.arg1 error
     * codes inside MSG_SHOW_ALERTDIALOG messages, where showAlertDialog turns them into dialog
     * text.
     */
    public static final int MSG_SHOW_ALERTDIALOG = 11157;
    public static final int MSG_ACCOUNT_INVALID = 11304;
    public static final int MSG_ERR_ACCOUNT_EMPTY = 11303;
    public static final int MSG_MOBILE_ERROR = 11307;
    public static final int MSG_NETWORK_ERROR = 11306;
    public static final int MSG_CONFIRM_PWD_ERROR = 11309;
    public static final int MSG_CONFIRM_USERNAME_ERROR = 11308;
    public static final int MSG_LOGIN_ERROR = 11410;
    public static final int MSG_CONNECTION_TIMEOUT = 11116;
    public static final int MSG_TIME_OUT_EXCEPTION = 11159;
    public static final int MSG_REGISTER_ERROR = 11114;
    
	public static final int MSG_NET_ERROR = 11115;
	public static final int SHOW_PROGRESS_DIALOG = 11112;
	public static final int HIDE_PROGRESS_DIALOG = 11113;
	public static final int MSG_SHOW_ERROR = 11118;
	
	public static final int MSG_CHECK_INPUT = 11111;
	
	/**
	 * Private message codes passed only between this class's worker threads, its timer and
	 * mHandler.
	 */
	private static final int START_TIMER = 51237;
	private static final int UPDATE_GET_CODE_BTN_VALUE = 51236;
	private static final int REGISTER_SUCCESS = 51238;
	private static final int FIND_PSW_SUCCESS = 51239;
	private static final int UPDATE_CODE = 134454;
	
	
    public static final String USER_PROTOCAL = "user_protocal";
    
    private EditText mPhoneText;

    private RelativeLayout mCheckLayout;

    private EditText mPwdText;
    
    private EditText mConfirmPwdText;
    
    private EditText mVerifyCodeText;

    private LinearLayout mRootLayout;

    private Button mRegisterBtn;

    private TextView mRegisterItem; 

    private String mPhone;

    private String mPwd;
    
    private String mConfirmPwd;
    
    private String mVerifyCode;

    private CheckBox mCheckBox;

    private Button mGetCodeBtn;

    private Timer mTimer;

    private TimerTask mTimerTask;

    /**
     * Seconds left in the resend countdown; it drops by one per tick and is reset to 180 when it
     * reaches 0.
     */
    private int mTotalSeconds = 180;
	
    private String mNickName;
    
    private EditText mNickNameText;
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SHOW_PROGRESS_DIALOG: {
                showProgressDialog((String) msg.obj);
                break;
            }

            case HIDE_PROGRESS_DIALOG: {
                hideProgressDialog();
                break;
            }

            // Reached after a successful code request. The button is disabled and shows the full
            // 180 before startTimer runs; the timer's first tick fires at once and shows 179.
            case START_TIMER:
                Toast.makeText(mContext, mContext.getString(R.string.sms_code_has_been_sent), Toast.LENGTH_SHORT).show();
                mGetCodeBtn.setEnabled(false);
                mGetCodeBtn.setText(mContext.getString(R.string.code_left_seconds) + mTotalSeconds+ mContext.getString(R.string.second));
                mGetCodeBtn.setBackgroundResource(R.drawable.voice_send_btn_n);
                startTimer();
                hideProgressDialog();
                break;
            // Each timer tick lands here on the main thread. For example, on the tick that takes
            // mTotalSeconds from 1 to 0, the timer is cancelled, the count is reset to 180 and the
            // button is re-enabled with its original label and background.
            case UPDATE_GET_CODE_BTN_VALUE:
                hideProgressDialog();
                mTotalSeconds--;
                mGetCodeBtn.setText(mContext.getString(R.string.code_left_seconds) + mTotalSeconds+ mContext.getString(R.string.second));
                if (mTotalSeconds == 0) {
                    stopTimer();
                    mTotalSeconds = 180;
                    mGetCodeBtn.setText(mContext.getString(R.string.get_verify_code));
                    mGetCodeBtn.setEnabled(true);
                    mGetCodeBtn.setBackgroundResource(R.drawable.green_btn);
                }
                hideProgressDialog();
                break;
                
            // Fills the code field with the value returned by the server; a null value leaves
            // whatever the user typed.
            case UPDATE_CODE:
                hideProgressDialog();
                String code = (String) msg.obj;
                if (code != null) {
                    mVerifyCodeText.setText(code);
                }
                hideProgressDialog();
                break;
                
            // arg1 carries the error code and obj the optional text; showAlertDialog decides
            // whether obj or a fixed string is shown.
            case MSG_SHOW_ALERTDIALOG:
                String errorMessage = (String) msg.obj;
                showAlertDialog(msg.arg1, errorMessage);
                hideProgressDialog();
                break;
			
			case MSG_NETWORK_ERROR:
			    hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			
			// request timeout while fetching the verification code
			case MSG_MOBILE_ERROR:
			    hideProgressDialog();
				// When MSG_MOBILE_ERROR arrives as msg.what, obj or the timeout text is shown. The
				// same code sent as arg1 of an alert instead shows the fixed invalid-number text.
				String error = (String) msg.obj;
				if (error == null || error.equals("")) {
					error = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
				
			case REGISTER_SUCCESS:
                hideProgressDialog();
                Toast.makeText(mContext, mContext.getString(R.string.register_success), Toast.LENGTH_LONG).show();
                break;
                
			case FIND_PSW_SUCCESS:
                hideProgressDialog();
                Toast.makeText(mContext, mContext.getString(R.string.find_password_seccess), Toast.LENGTH_LONG).show();
                break;
				
			// Also receives the empty message that getCode posts when the server returns null; its
			// null obj selects the generic load_error text.
			case MainActivity.MSG_LOAD_ERROR:
			    hideProgressDialog();
                String error_Detail = (String) msg.obj;
                if (error_Detail == null || error_Detail.equals("")) {
                    Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                }
                break;
			}
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_psw);
        mContext = this;
        
        registerFinishReceiver();
        
        initComponent();
    }
	
	private void initComponent() {
        
	    setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.forget_password));
        
	    mLeftBtn.setOnClickListener(this);
	    
        mRegisterBtn = (Button) findViewById(R.id.registerbtn);
        mRegisterBtn.setOnClickListener(this);
        
        mRootLayout =  (LinearLayout) findViewById(R.id.rootlayout);
        mRootLayout.setOnTouchListener(this);

        mPhoneText = (EditText) findViewById(R.id.phone);

        mPwdText = (EditText) findViewById(R.id.password);
        
        mConfirmPwdText = (EditText) findViewById(R.id.confirmpwd);
        
        mVerifyCodeText = (EditText) findViewById(R.id.verify_code);
        mVerifyCodeText.setHint(mContext.getString(R.string.verify_code));
        
        mGetCodeBtn = (Button) findViewById(R.id.getcodebtn);
        mGetCodeBtn.setText(mContext.getString(R.string.get_verify_code));
        mGetCodeBtn.setOnClickListener(this);

        // Keeps the reset button disabled unless the phone field is non-empty and passes
        // FeatureFunction.isMobileNum, re-checked after every edit.
        mPhoneText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.equals("")) {
                    mRegisterBtn.setEnabled(false);
                } else if (FeatureFunction.isMobileNum(text)) {
                    mRegisterBtn.setEnabled(true);
                } else {
                    mRegisterBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * The period is 1000 ms with no initial delay, so the first tick arrives immediately. Ticks
     * run on the Timer's own thread and only post messages, leaving all view changes to mHandler.
     */
    private void startTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(UPDATE_GET_CODE_BTN_VALUE);
            }
        };
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Cancelling the Timer also drops its scheduled task, and nulling the field makes a second
     * call do nothing.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
	@Override
	protected void onDestroy() {
		// Stopping the timer first means no more ticks are posted while the activity is being
		// destroyed.
		stopTimer();
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// The back key's down event is consumed here so the result is set before finishing; every
		// other event goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    setResult(LoginActivity.RESULT_FINISH);
			finish();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
	/**
	 * Posts the progress message before starting the worker, so the dialog is showing while the
	 * request runs. On the worker, success needs a non-null result whose mState has code 0. A
	 * non-zero state shows the server's errorMsg or the find-password failure text. A null result
	 * shows the fixed signup error. A BusException shows its own message, or the timeout text if
	 * that message is empty.
	 */
	private void getSignUp(final String phone, final String code, final String pwd) {
		Message signMessage = new Message();
		signMessage.obj = mContext.getResources().getString(R.string.add_more_loading);
		signMessage.what = SHOW_PROGRESS_DIALOG;
        mHandler.sendMessage(signMessage);

		new Thread() {
			@Override
			public void run() {
			    try {
					// The new password goes through the register call with "2" as the last
					// argument.
					RegisterResult registerResult = BusCommon.getFimilarInfo().register(phone, code, pwd, "2");
					if (registerResult != null) {
						if (registerResult.mState != null && registerResult.mState.code == 0) {
							mHandler.sendEmptyMessage(FIND_PSW_SUCCESS);
							finish();
						}else{
							// Hiding the dialog is posted separately, ahead of the alert; mHandler
							// handles the two in the order they were sent.
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							Message msg = new Message();
							msg.what = MSG_SHOW_ALERTDIALOG;
							msg.arg1 = MSG_REGISTER_ERROR;
							if (registerResult != null && registerResult.mState != null && registerResult.mState.errorMsg != null && !registerResult.mState.errorMsg.equals("")) {
							    msg.obj = registerResult.mState.errorMsg;
			                }else {
			                    msg.obj = mContext.getString(R.string.find_password_fail);
                            }
							mHandler.sendMessage(msg);
						}	              
					} else {
					    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
						Message msg = new Message();
						msg.what = MSG_SHOW_ALERTDIALOG;
						msg.arg1 = MSG_ACCOUNT_INVALID;
						mHandler.sendMessage(msg);
					}
				} catch (BusException e) {
				    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					Message msg = new Message();
					msg.what = MSG_SHOW_ALERTDIALOG;
					msg.arg1 = MSG_TIME_OUT_EXCEPTION;
                    String error = e.getMessage();
                    if (error == null || error.equals("")) {
                        error = mContext.getResources().getString(R.string.timeout);
                    }
                    msg.obj = error;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Inputs are trimmed and stored in the m fields, then checked in a fixed order that stops at
	 * the first failure, so one tap gives at most one message. The order is: empty phone,
	 * isMobileNum, exact length 11, empty password, length 6–20, confirmation mismatch, empty
	 * code, then the network.
	 */
	private void checkSignUp() {
        mPhone = mPhoneText.getText().toString().trim();
        mPwd = mPwdText.getText().toString().trim();
        mConfirmPwd = mConfirmPwdText.getText().toString().trim();
        mVerifyCode = mVerifyCodeText.getText().toString().trim();

        if (mPhone.equals("")) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.please_input_mobile_num);
            mHandler.sendMessage(msg);
        }else if (!FeatureFunction.isMobileNum(mPhone)) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_MOBILE_ERROR;
            mHandler.sendMessage(msg);
        }else if (mPhone.length() != 11) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_MOBILE_ERROR;
            mHandler.sendMessage(msg);
		}else if (mPwd.equals("")) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.input_signup_pwd);
            mHandler.sendMessage(msg);
        } else if (mPwd.length() < MIN_LENGTH || mPwd.length() > MAX_LENGTH) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.input_signup_pwd_short);
            mHandler.sendMessage(msg);
        } else if (!mConfirmPwd.equals(mPwd)) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_CONFIRM_PWD_ERROR;
            mHandler.sendMessage(msg);
        } else if (mVerifyCode.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.please_input_verify_code), Toast.LENGTH_SHORT).show();
		}else {
            if (!BusCommon.verifyNetwork(mContext)) {
                Message msg = new Message();
                msg.what = MSG_SHOW_ALERTDIALOG;
                msg.arg1 = MSG_NETWORK_ERROR;
                mHandler.sendMessage(msg);
            } else {
                 // mConfirmPwd is passed as the password; it equals mPwd because the mismatch
                 // check above has already passed.
                 getSignUp(mPhone, mVerifyCode, mConfirmPwd);
            }
		}
	}
	
    public void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager != null && activity.getCurrentFocus() != null){
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Codes fall into two groups. MSG_REGISTER_ERROR, MSG_TIME_OUT_EXCEPTION and
	 * MSG_ERR_ACCOUNT_EMPTY show the caller's text; the other listed codes show a fixed string.
	 * Any code not listed shows nothing.
	 */
	private void showAlertDialog(int errorCode, String msg) {
		switch (errorCode) {
		case MSG_REGISTER_ERROR:
			showDialog(msg);
			break;
		case MSG_TIME_OUT_EXCEPTION:
			showDialog(msg);
			break;
		case MSG_ERR_ACCOUNT_EMPTY:
			showDialog(msg);
			break;
		case MSG_ACCOUNT_INVALID:
			showDialog(mContext.getResources().getString(R.string.signup_error));
			break;
		case MSG_NETWORK_ERROR:
			showDialog(mContext.getResources().getString(R.string.network_error));
			break;
		case MSG_MOBILE_ERROR:
			showDialog(mContext.getResources().getString(R.string.please_input_correct_mobile_num));
			break;
		case MSG_CONFIRM_PWD_ERROR:
            showDialog(mContext.getResources().getString(R.string.confirm_pwd_error));
            break;
		case MSG_LOGIN_ERROR:
			showDialog(mContext.getResources().getString(R.string.login_error));
			break;
		}
	}
	
	/**
	 * Builds a dialog with only a title, whose single button just dismisses it.
	 */
	private void showDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setPositiveButton(
				mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
            setResult(LoginActivity.RESULT_FINISH);
	        finish();
			break;
		case R.id.getcodebtn:
		    checkGetCode();
		    break;		
		case R.id.registerbtn:
            hideKeyboard(ForgetPswActivity.this);
		    checkSignUp();
			break;
		case R.id.register_item:
		    // Opens the user protocol page, passing USER_PROTOCAL under the "type" extra.
		    Intent webintent = new Intent(mContext, UserProtocalActivity.class);
            webintent.putExtra("type", USER_PROTOCAL);
            startActivity(webintent);
			break;
		}
	}
	
    /**
     * Validates the phone before any request: empty or malformed numbers get a toast and no
     * progress dialog. Only a valid number posts the progress message and calls getCode.
     */
    private void checkGetCode() {

        String mobileNum = mPhoneText.getText().toString().trim();
        if (mobileNum.equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.please_input_mobile_num), Toast.LENGTH_SHORT).show();
        }else if (!FeatureFunction.isMobileNum(mobileNum)) {
            Toast.makeText(mContext, mContext.getString(R.string.please_input_correct_mobile_num), Toast.LENGTH_SHORT).show();
        }else {
            Message message = new Message();
            message.what = SHOW_PROGRESS_DIALOG;
            message.obj = mContext.getString(R.string.add_more_loading);
            mHandler.sendMessage(message);
            getCode(mobileNum);
        }
    }
    
    private void getCode(final String mobile) {
        
        // Without a network no thread starts, and MSG_NETWORK_ERROR takes down the progress dialog
        // that checkGetCode posted.
        if (BusCommon.verifyNetwork(mContext)) {
            new Thread(){
                @Override
                public void run(){
                    try {
                        VerifyCode verifyCode = BusCommon.getFimilarInfo().getVerifyCode(mobile);
                        if (verifyCode != null) {
                            if (verifyCode.mState != null && verifyCode.mState.code == 0) {
                                // UPDATE_CODE is posted before START_TIMER, so the handler fills
                                // the code field first and then starts the countdown.
                                Message msg = new Message();
                                msg.what = UPDATE_CODE;
                                msg.obj = verifyCode.mVerifyCode;
                                mHandler.sendMessage(msg);
                                mHandler.sendEmptyMessage(START_TIMER);
                            } else {
                                Message msg = new Message();
                                msg.what = MainActivity.MSG_LOAD_ERROR;
                                // verifyCode is known to be non-null here; only its state may be
                                // missing, and in that case the generic load_error text is used.
                                if (verifyCode.mState != null && verifyCode.mState.errorMsg != null && !verifyCode.mState.errorMsg.equals("")) {
                                    msg.obj = verifyCode.mState.errorMsg;
                                } else {
                                    msg.obj = mContext.getString(R.string.load_error);
                                }
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            mHandler.sendEmptyMessage(MainActivity.MSG_LOAD_ERROR);
                        }
                    } catch (BusException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_MOBILE_ERROR;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Attached to the root layout: a touch-down outside the fields hides the soft keyboard
		// when a view has focus, then the event goes to the activity's default touch handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
}
