/*
 * Collects free-text feedback and submits it off the main thread, reporting every outcome through
 * mHandler. A tap on the confirm button hides the keyboard and rejects blank (trimmed) input.
 * Otherwise it posts a progress message and calls feedback, which either posts a network error at
 * once or starts a worker thread that calls the feedback service. All dialog and toast work runs
 * in mHandler, and only a server code of 0 closes the screen.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private EditText mContentText;
    
    private Button mOkButton;

    /**
     * Receives messages from onClick and the worker thread. Each error branch hides the progress
     * dialog before its toast, so the spinner is cleared on every outcome handled here.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MainActivity.SHOW_PROGRESS_DIALOG: {
                showProgressDialog((String) msg.obj);
                break;
            }
            
            // Only posted by the worker when the server returns code 0, so this case is the
            // success path: it shows the success text and closes the activity.
            case MainActivity.HIDE_PROGRESS_DIALOG: {
                hideProgressDialog();
                Toast.makeText(mContext, mContext.getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            
            case MainActivity.MSG_NETWORK_ERROR:
                hideProgressDialog();
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;
                
            case MainActivity.MSG_TIME_OUT_EXCEPTION:
                hideProgressDialog();
                String error = (String) msg.obj;
                // A null or empty obj falls back to the generic timeout text.
                if (error == null || error.equals("")) {
                    error = mContext.getString(R.string.timeout);
                }
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                break;
                
            case MainActivity.MSG_LOAD_ERROR:
                hideProgressDialog();
                String error_Detail = (String) msg.obj;
                // An empty reason gets the fixed feedback failure text; otherwise the server's own
                // message is shown.
                if (error_Detail == null || error_Detail.equals("")) {
                    Toast.makeText(mContext, mContext.getString(R.string.feedback_fail), Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.feedback_page);
    	
        registerFinishReceiver();
        
        initComponent();
    }

    private void initComponent() {
        
        setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.feedback));
        
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        
        mContentText = (EditText) findViewById(R.id.content);
        mOkButton = (Button) findViewById(R.id.sure);
        mOkButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_btn:
            finish();
            break;
        case R.id.sure:
            hideKeyboard(FeedBackActivity.this);

            // The text is trimmed, so input made only of spaces counts as empty and never reaches
            // the server.
            String content = mContentText.getText().toString().trim();
            if(content.equals("")){
                Toast.makeText(mContext, mContext.getString(R.string.input_feedback_content), Toast.LENGTH_SHORT).show();
            }else{
                // The progress dialog goes up before feedback runs; if there is no network,
                // feedback posts MSG_NETWORK_ERROR, which takes it down again.
                Message message = new Message();
                message.obj = mContext.getString(R.string.add_more_loading);
                message.what = MainActivity.SHOW_PROGRESS_DIALOG;
                mHandler.sendMessage(message);
                feedback(content);
            }
            break;
        }
    }
    
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both checks are needed because with no focused view there is no window token to hide the
        // keyboard from.
        if(inputManager != null && activity.getCurrentFocus() != null){
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    private void feedback(final String content) {
        
        if (BusCommon.verifyNetwork(mContext)) {
            new Thread(){
                @Override
                public void run(){
                    try {
                        // Runs on the worker thread. A non-null state with code 0 counts as
                        // success; anything else, including a null state, is a load error.
                        AppState state = BusCommon.getFimilarInfo().feedback(content);
                        if (state != null && state.code == 0) {
                            mHandler.sendEmptyMessage(MainActivity.HIDE_PROGRESS_DIALOG);
                        } else {
                            Message msg = new Message();
                            msg.what = MainActivity.MSG_LOAD_ERROR;
                            // Prefers the server's errorMsg; a null or empty one is replaced with
                            // the generic failure text, so the toast always has wording.
                            if (state != null && state.errorMsg != null && !state.errorMsg.equals("")) {
                                msg.obj = state.errorMsg;
                            } else {
                                msg.obj = mContext.getString(R.string.feedback_fail);
                            }
                            mHandler.sendMessage(msg);
                        }
                    } catch (BusException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(MainActivity.MSG_NETWORK_ERROR);
        }
    }

}
