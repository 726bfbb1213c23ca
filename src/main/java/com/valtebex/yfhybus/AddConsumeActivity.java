/*
 * Lets a logged-in user record a consumption amount against a shop picked from a server-supplied
 * shop list. Tapping the shop row fetches the list on a worker thread and posts the result to
 * mHandler, which fills mBeaconShopList and opens a bottom list dialog; picking a row sets shopID
 * and the shown name. Tapping save validates the inputs, then either submits at once or first
 * opens a gesture or number lock screen, whose RESULT_OK in onActivityResult runs the same
 * submission. Worker threads report each handled outcome as a Message code that drives the
 * progress dialog and toasts, and a broadcast receiver refreshes the shown integral balance.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.BaseEntityAdapter;
import com.valtebex.yfhybus.adapter.MbeaconDeviceAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.MbeaconInfo;
import com.valtebex.yfhybus.entity.MbeaconInfoList;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.lock.InputLockActivity;
import com.valtebex.yfhybus.lock.NumberLockActivity;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class AddConsumeActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{

	/**
	 * Handler code for a successful shop-list fetch; the other codes (11112 progress, 11113 submit
	 * success, 11818 server error, 11307 timeout, 11306 network error) are plain literals shared
	 * between the worker threads and mHandler.
	 */
	private static final int GET_MBEACON_SUCCESS = 51;
	
	/**
	 * Request code that onActivityResult matches to know a lock screen is returning.
	 */
	private static final int CHECK_PWD_REQUEST = 314;
	
	private CustomProgressDialog progressDialog = null;
	
	private User login;
	
	private RadioGroup mExchangeGroup;
	private RadioButton mIntegralBtn,mCashBtn;
	
	private LinearLayout mSelectShopLayout;
	
	private EditText mMoneyText;
	private Button mOkBtn;
	
	private TextView mSelectNameText;
	 
	 /**
	  * Written by the getBeaconShop worker thread and read by mHandler only after
	  * GET_MBEACON_SUCCESS is posted, so the handler sees the response that triggered the message.
	  */
	 private MbeaconInfoList mbeacon;
	 
	 private MbeaconDeviceAdapter mAdapter;
	
	 private TextView mAllIntegral;
	 
	 
	 private RelativeLayout mRootLayout;
	
	 private List<MbeaconInfo> mBeaconInfoList = new ArrayList<MbeaconInfo>();
	 
	 /**
	  * Rebuilt on each successful fetch and handed to the shop dialog's adapter; row positions in
	  * the dialog index this list.
	  */
	 public List<BaseEntity> mBeaconShopList = new ArrayList<BaseEntity>();
	 
	 /**
	  * Colons are stripped from this value before it is sent as the shop query.
	  */
	 private String mMacIdList = "";
	 
	 public SharedPreferences mPreferences;
	 
	 private boolean mHasPwd = false;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("MBEACON", "onCreate");
		setContentView(R.layout.exchange);
		mContext = this;
		IntentFilter filter=new IntentFilter();
		filter.addAction("action_notify_mbeacon_list");
		filter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL");
		// The flag set here is what lets onDestroy unregister only a receiver that was actually
		// registered.
		registerReceiver(mReceiver, filter);
		mIsRegisterReceiver = true;
		initComponent();
	}
	
	
	private void getBeaconShop(){
		// Posting code 11112 shows the progress dialog on the UI thread before the request starts.
		Message signMessage = new Message();
		signMessage.obj = mContext.getResources().getString(
				R.string.add_more_loading);
		signMessage.what = 11112;
		mHandler.sendMessage(signMessage);
		new Thread() {
			@Override
			public void run() {
				try {
					mbeacon = BusCommon.getFimilarInfo().getBeaconShop(mMacIdList.replace(":", ""));
					// Only a non-null state with code 0 counts as success; anything else becomes
					// an 11818 error carrying the server's message, or the generic load error when
					// that message is missing or empty.
					if (mbeacon != null && mbeacon.mState != null
							&& mbeacon.mState.code == 0) {
						mHandler.sendEmptyMessage(GET_MBEACON_SUCCESS);
					} else {
						Message message = new Message();
						message.what = 11818;
						if (mbeacon != null
								&& mbeacon.mState != null
								&& mbeacon.mState.errorMsg != null
								&& !mbeacon.mState.errorMsg.equals(""))
							message.obj = mbeacon.mState.errorMsg;
						else
							message.obj = mContext
									.getString(R.string.load_error);
						mHandler.sendMessage(message);
					}
				} catch (BusException e) {
					Message message = new Message();
					message.what = 11307;
					message.obj = mContext.getString(R.string.timeout);
					mHandler.sendMessage(message);
				}

			}
		}.start();
	}
	 
	 
	 BroadcastReceiver mReceiver= new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				// Only the integral-refresh action does anything: the login result is re-read and
				// the balance text updated, but only when the integral is non-empty, so a blank
				// value leaves the old text in place.
				if(!action.equals("action_notify_mbeacon_list")
						&& action.equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL")){
					login = BusCommon.getLoginResult(mContext);
					if (!TextUtils.isEmpty(login.integral)) {
						mAllIntegral.setText(mContext.getString(R.string.integral)+login.integral);
					}
				}
			}
			
		};
		
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GET_MBEACON_SUCCESS:
					hideProgressDialog();
					// The list is cleared before refilling, so repeated taps on the shop row do
					// not pile up duplicate entries.
					if(mBeaconShopList!=null)
						mBeaconShopList.clear();
					if(mbeacon.mMbeaconInfoList!=null){
						for (int i =0;i<mbeacon.mMbeaconInfoList.size();i++) {
							// Each entry keeps only the shop ID and nickname, which are what the
							// dialog shows and what a pick copies into shopID.
							mBeaconShopList.add(new BaseEntity(mbeacon.mMbeaconInfoList.get(i).shopID, mbeacon.mMbeaconInfoList.get(i).nickname));
						}
						showSelectShopDialog();
					}
					
					break;

				case 11112: {
					showProgressDialog((String) msg.obj);
					break;
				}
				case 11113:
					hideProgressDialog();
					Toast.makeText(mContext, mContext.getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
					// Clearing the shop name after success means the next save fails the
					// empty-name check until a shop is picked again.
					mSelectNameText.setText("");
					mMoneyText.setText("");
					break;
				case 11306:
					hideProgressDialog();
					Toast.makeText(mContext,
							R.string.network_error,
							Toast.LENGTH_LONG).show();
					break;
				case 11818: {
					hideProgressDialog();
					String errorDetail = (String) msg.obj;
					// An empty or null error text falls back to a fixed resource string.
					if (errorDetail == null || errorDetail.equals("")) {
						Toast.makeText(mContext,
								R.string.modify_pwd_failed,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
				case 11307: {
					hideProgressDialog();
					String errorTimeout = (String) msg.obj;
					if (errorTimeout == null || errorTimeout.equals(""))
						errorTimeout = mContext.getString(R.string.timeout);
					Toast.makeText(mContext, errorTimeout, Toast.LENGTH_LONG)
							.show();
					break;
				}
					
				}
			}
		};
	 
	private void initComponent() {
		Log.v("MBEACON", "initComponent");

		setRightText(0, null, mContext.getString(R.string.exchange_tab));

		// The remaining lines look up the views; the listener must be attached before setChecked
		// below so that the change reaches onCheckedChanged.
		mPreferences = getSharedPreferences("remenber_shared", MODE_PRIVATE);
		
		mOkBtn = (Button) findViewById(R.id.save);
		mOkBtn.setOnClickListener(this);
		
		mMoneyText = (EditText) findViewById(R.id.integral);
		
		mSelectNameText = (TextView) findViewById(R.id.shopname);
		
		mExchangeGroup = (RadioGroup) findViewById(R.id.exchange_way);
		mIntegralBtn = (RadioButton) findViewById(R.id.integral_exchange);
		mCashBtn = (RadioButton) findViewById(R.id.cash_consume);
		
		mExchangeGroup.setOnCheckedChangeListener(this);
		
		mIntegralBtn.setVisibility(View.GONE);
		// This fires onCheckedChanged with cash_consume, so exchangeType becomes "1" instead of
		// its field default "2"; with the integral option hidden, "1" is the type sent unless the
		// group changes.
		mCashBtn.setChecked(true);

		mSelectShopLayout = (LinearLayout) findViewById(R.id.shop_layout);
		mSelectShopLayout.setOnClickListener(this);

		mAllIntegral = (TextView) findViewById(R.id.all_integral);
		mAllIntegral.getBackground().setAlpha(180);
		
		login = BusCommon.getLoginResult(mContext);
		if(!TextUtils.isEmpty(login.integral))
			mAllIntegral.setText(mContext.getString(R.string.integral)+login.integral);
		
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down: the activity returns LoginActivity.RESULT_FINISH and
		// closes, and returning true keeps the event from the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(LoginActivity.RESULT_FINISH);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 添加消费
	 * @param mMoney
	 * @param shopID
	 */
	private void addConsume(final String mMoney,final String shopID) {
		Message signMessage = new Message();
		signMessage.obj = mContext.getResources().getString(
				R.string.submit_for_you);
		signMessage.what = 11112;
		mHandler.sendMessage(signMessage);
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs on the worker thread; exchangeType is read at this moment, so it is
					// whatever the radio group last set.
					AppState state = BusCommon.getFimilarInfo().addConsume(mMoney, shopID, exchangeType);
					if (state != null && state.code == 0) {
						mHandler.sendEmptyMessage(11113);
					} else {
						Message message = new Message();
						message.what = 11818;
						// Same result mapping as the shop fetch, except that the fallback text is
						// the submit-failed string.
						if (state != null
								&& state.errorMsg != null
								&& !state.errorMsg.equals(""))
							message.obj = state.errorMsg;
						else
							message.obj = mContext
									.getString(R.string.submit_failed);
						mHandler.sendMessage(message);
					}
				} catch (BusException e) {
					Message message = new Message();
					message.what = 11307;
					message.obj = mContext.getString(R.string.timeout);
					mHandler.sendMessage(message);
				}

			}
		}.start();
	}
	
	/**
	 * mMoney and shopID are kept in fields so onActivityResult can submit the same values after
	 * the lock screen returns.
	 */
	private String mMoney = "";
	private String exchangeType = "2";
	private String passwordType = "";
	private String shopID = "";
	/**
	 * Validates in order (shop chosen, amount present, amount format) and stops at the first
	 * failure with a toast.
	 */
	private void checkEdit(){
		mMoney = mMoneyText.getText().toString().trim();
		String mSelectName = mSelectNameText.getText().toString().trim();
		if(TextUtils.isEmpty(mSelectName)){
			Toast.makeText(mContext, mContext.getString(R.string.please_select_beacon_device), Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(mMoney)){
			Toast.makeText(mContext, mContext.getString(R.string.please_input_consume_count), Toast.LENGTH_SHORT).show();
			return;
		}
		// Accepts an optional plus sign, a number without a leading zero or "0." , and at most two
		// decimals: "12", "+3", "5." and "0.55" pass, while "0", "012" and "12.345" fail.
		if(!mMoney.matches("^[+]?(([1-9]\\d*[.]?)|(0[.]))(\\d{0,2})?$")){
			Toast.makeText(mContext, mContext.getString(R.string.please_input_legal_count), Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences sharePreferences = mContext.getSharedPreferences("LOCAL_PASSWORD", MODE_PRIVATE);
		mHasPwd = sharePreferences.getBoolean("haslocalpassword", false);
    	passwordType = sharePreferences.getString("passwordType", "");
    	String password = sharePreferences.getString("locacpassword", "");
		// A missing flag or an empty stored password skips the lock screen and submits directly.
		if(!mHasPwd||password==null||password.equals("")){
			addConsume(mMoney,shopID);
		}else{
			// Any passwordType other than "gesture" or "number" starts nothing, so the consumption
			// is not submitted.
			if(passwordType.equals("gesture")){
				Intent lockIntent = new Intent();
				lockIntent.setClass(mContext, InputLockActivity.class);
				lockIntent.putExtra("password", password);
				startActivityForResult(lockIntent, CHECK_PWD_REQUEST);
			}else if(passwordType.equals("number")){
				Intent lockIntent = new Intent();
				lockIntent.setClass(mContext, NumberLockActivity.class);
				lockIntent.putExtra("password", password);
				// The number lock screen is given type 1 as an extra; RESULT_OK from either screen
				// is what onActivityResult acts on.
				lockIntent.putExtra("type", 1);
				startActivityForResult(lockIntent, CHECK_PWD_REQUEST);
			}
		}
		
	}
	
	/**
	 * Hides the soft keyboard from the focused view before validation, so toasts are not covered.
	 * With no focused view there is no window token to hide it from.
	 */
	public void hideKeyboard(Activity context) {   
		  	InputMethodManager inputManager = (InputMethodManager)context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
		  	if (inputManager != null && context.getCurrentFocus() != null) {   
		    inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		  	}
		}
	
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.save:
				hideKeyboard(AddConsumeActivity.this);
				checkEdit();
				break;
			case R.id.left_btn:
				finish();
				break;
			case R.id.shop_layout:
				// Each tap on the shop row starts a new server fetch; the dialog opens only after
				// the response arrives.
				getBeaconShop();
				break;
			default:
				break;
			}
		}
	
	private void showSelectShopDialog(){
		  final Dialog dlg = new Dialog(mContext,
					R.style.MMThem_DataSheet);
			LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.bus_search_list_dialog, null);
			// A minimum width far beyond any screen makes the sheet fill the window's width.
			layout.setMinimumWidth(10000);
			ListView listView = (ListView) layout.findViewById(R.id.lv_weibo);
			listView.setCacheColorHint(0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dlg.dismiss();
					// position indexes mBeaconShopList, the same list handed to the adapter below.
					if(mBeaconShopList.get(position)!=null){
						shopID = mBeaconShopList.get(position).id;
						mSelectNameText.setText(mBeaconShopList.get(position).shopname);
					}
				}
			});
			BaseEntityAdapter adapter = new BaseEntityAdapter(mContext, mBeaconShopList);
			listView.setAdapter(adapter);
			Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
			cancelBtn.setText(mContext.getString(R.string.cancel));
			cancelBtn.setVisibility(View.GONE);
			Window w = dlg.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = 0;
			// Combined with BOTTOM gravity, the window is placed as a sheet along the bottom edge.
			lp.y = -1000;
			lp.gravity = Gravity.BOTTOM;
			// The edited attributes are pushed back to the dialog before its content is set and it
			// is shown.
			dlg.onWindowAttributesChanged(lp);
			dlg.setCanceledOnTouchOutside(true);// 外部点击取消
			dlg.setCancelable(true);
			dlg.setContentView(layout);
			dlg.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.integral_exchange:
			// The integral option is hidden in initComponent, so in practice this branch runs only
			// if the group is changed some other way.
			exchangeType = "2";
			break;
		case R.id.cash_consume:
			exchangeType = "1";
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	private boolean mIsRegisterReceiver = false;
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered after super.onDestroy, guarded by the flag set when it was
		// registered.
		System.gc();
		super.onDestroy();
		if(mIsRegisterReceiver)
			unregisterReceiver(mReceiver);
	}

	
	@Override
	public void showProgressDialog(String msg) {
		// The dialog is built, and its message set, only when none exists; hideProgressDialog
		// nulls the field, so the next show builds a new dialog with the new message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		// The field is cleared only when the dialog is showing; a dialog that exists but is not
		// showing is kept and reused as it is.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "requestCode = " + requestCode);
		switch (requestCode) {
		case CHECK_PWD_REQUEST:
			// Any other result, such as a cancelled lock screen, leaves the form filled and sends
			// nothing.
			if(resultCode == RESULT_OK){
				addConsume(mMoney,shopID);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
