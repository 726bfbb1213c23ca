/*
 * Shows the signed-in user's profile screen and routes its rows to other screens. When nobody is
 * logged in, the scroll content is hidden and only a login button shows; otherwise the nickname,
 * points, avatar, sex icon and age come from the stored login result, and an unread count comes
 * from the local notify table. The password row either starts a lock setup through a bottom-sheet
 * dialog or a delete flow for the existing gesture or number lock, and onActivityResult then flips
 * mHasPwd and the row label. A receiver registered in onCreate and removed in onDestroy refreshes
 * the view when profile, notify or points broadcasts arrive.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.lock.DeleteLockActivity;
import com.valtebex.yfhybus.lock.LockSetupActivity;
import com.valtebex.yfhybus.lock.NumberLockActivity;

public class ProfileTab extends BaseActivity implements View.OnClickListener{
	private ImageView mHeaderView;
	private TextView mNickNameTextView;
	private TextView mYears;
	/**
	 * Holds the bitmaps loaded for the avatar; onDestroy frees its buffer.
	 */
	private ImageLoader mImageLoader = new ImageLoader();
	private LinearLayout mWholeLayout;
	//用户
	private User mUser ;
	/**
	 * Shows points with a colon, filled from mUser or from a notify broadcast; mAllIntegral shows
	 * the total from the login field without the colon.
	 */
	private TextView mIntegralTextView;
	private ImageView mSexIcon;
	private RelativeLayout mPswLayout;
	private RelativeLayout mProfileLayout;
	private RelativeLayout mOrderBus;
	
	
	
	private RelativeLayout mSettingLayout;
	private RelativeLayout mNotificationLayout;
	private RelativeLayout mConsumeLayout;//消费记录
	private RelativeLayout mBusPayLayout;//支付记录
	
	private RelativeLayout mVipLayout;//VIP
	
	private TextView mNotifyCountTextView;
	/**
	 * Request codes that tell onActivityResult whether a lock was being set up or deleted.
	 */
	private static final int SETTING_PWD_REQUEST = 65123;	
	private static final int DELETE_PWD_REQUEST = 65124;
	private static final int LOCATION_REQUEST = 1410;
	/**
	 * Custom actions other screens broadcast to make this screen reload the profile or the notify
	 * count.
	 */
	public  final static String UPDATE_PROFILE_ACTION = "com.valtebex.yfhybus.intent.action.ACTION_UPDATE_PROFILE";
	public  final static String REFRESH_NOTIFY_ACTION = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_NOTIFY";
	/**
	 * Set only after registration so onDestroy never unregisters a receiver that was not
	 * registered.
	 */
	private boolean mIsRegisterReceiver = false;
	private TextView mMessageCountView;
	/**
	 * Mirrors the haslocalpassword preference; it is read in initComponent and changed by lock
	 * results.
	 */
	private boolean mHasPwd = false;
	/**
	 * Either "gesture" or "number" is matched when deleting; any other value makes the password
	 * row do nothing while a lock exists.
	 */
	private String passwordType = "";
	private ScrollView mScrollLayout;
	private Button mLoginBtn;
	/**
	 * A separate copy of the login result, used for the total-points label and for saving updated
	 * points.
	 */
	private User login;
	private TextView mAllIntegral;
	String mAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile_tab);
		// mContext must be set before initComponent, which uses it for every string and preference
		// lookup.
		mContext = this;
		
		// Views are looked up before the receiver is registered, so a broadcast never reaches null
		// fields.
		initComponent();
		
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_PROFILE_ACTION);
		filter.addAction(REFRESH_NOTIFY_ACTION);
		filter.addAction(MainActivity.ACTION_REFRESH_PROFILE);
		filter.addAction(BusTabActivity.ACTION_REFRESH_INTEGRAL);
		// From Android 13 a context-registered receiver can take an exported flag, and apps
		// targeting Android 14 must give one. NOT_EXPORTED keeps these app-internal actions from
		// other apps; before Android 13 the app's own signature permission does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, Manifest.permission.BROADCAST, null);
		}
		mIsRegisterReceiver = true;
	}

	private void initComponent() {
		setTitleContent(0, 0, mContext.getString(R.string.profile));
		// mUser is a snapshot; it is reloaded only on UPDATE_PROFILE_ACTION.
		mUser = BusCommon.getLoginResult(mContext);
		mWholeLayout = (LinearLayout) findViewById(R.id.all_layout);
		
		mScrollLayout = (ScrollView)findViewById(R.id.wholelayout);
		 mLoginBtn = (Button) findViewById(R.id.loginbtn);
	    mLoginBtn.setOnClickListener(this);
	    // Logged-out users see only the login button, and logged-in users see only the profile
	    // content.
	    boolean islogin = BusCommon.isLogin(mContext);
	    if(!islogin){
	    	mScrollLayout.setVisibility(View.GONE);
	    	 mLoginBtn.setVisibility(View.VISIBLE);
	    }else{
	    	 mScrollLayout.setVisibility(View.VISIBLE);
	    	 mLoginBtn.setVisibility(View.GONE);
	    }
	     
	    mAllIntegral = (TextView) findViewById(R.id.all_integral);
	    // Alpha 180 of 255 leaves the label background about 71% opaque.
	    mAllIntegral.getBackground().setAlpha(180);
	     login = BusCommon.getLoginResult(mContext);
	    if (login != null && !TextUtils.isEmpty(login.integral)) {
	    	mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
		}

	    
        mPswLayout = (RelativeLayout) findViewById(R.id.pswlayout);
        mPswLayout.setOnClickListener(this);
        
        mProfileLayout = (RelativeLayout) findViewById(R.id.profileLayout);
        mProfileLayout.setOnClickListener(this);
        
        mSettingLayout = (RelativeLayout) findViewById(R.id.settinglayout);
        mSettingLayout.setOnClickListener(this);
        
        mNotificationLayout = (RelativeLayout) findViewById(R.id.notificationlayout);
        mNotificationLayout.setOnClickListener(this);
        

        mConsumeLayout = (RelativeLayout) findViewById(R.id.consume_layout);
        mConsumeLayout.setOnClickListener(this);
        findViewById(R.id.help_layout).setOnClickListener(this);
        
        mBusPayLayout = (RelativeLayout) findViewById(R.id.pay_layout);
        mBusPayLayout.setOnClickListener(this);
        
        
        //VIP
        mVipLayout = (RelativeLayout) findViewById(R.id.vip_layout);
        mVipLayout.setOnClickListener(this);
        
        mOrderBus = (RelativeLayout) findViewById(R.id.order_layout);
        mOrderBus.setOnClickListener(this);
        
        //性别
        mSexIcon = (ImageView) findViewById(R.id.sexicon);
        //昵称
        mNickNameTextView = (TextView) findViewById(R.id.nickname);
        //年龄
        mYears= (TextView) findViewById(R.id.years);
        mNotifyCountTextView = (TextView) findViewById(R.id.notifycount);
        
        mPswTextView = (TextView) findViewById(R.id.psw_hint);
        
        mIntegralTextView = (TextView) findViewById(R.id.sign);
        
        //头像
        mHeaderView = (ImageView) findViewById(R.id.header);
        mHeaderView.setOnClickListener(this);
        
		SharedPreferences sharePreferences = mContext.getSharedPreferences("LOCAL_PASSWORD", Context.MODE_PRIVATE);
		mHasPwd = sharePreferences.getBoolean("haslocalpassword", false);
		passwordType = sharePreferences.getString("passwordType","");
		// The row label offers deletion when a lock exists and creation otherwise.
		if (mHasPwd) {
			mPswTextView.setText(mContext.getString(R.string.delete_psw));
		} else {
			mPswTextView.setText(mContext.getString(R.string.create_psw));
		}
        
        // Both fills run once at setup; later changes arrive through mReceiver.
        showNotifyCount();
        
		update();
	}

    /**
     * Fills the header views from mUser and does nothing when no login result is stored.
     */
    private void update() {
		if (mUser != null) {
	        //昵称
			mNickNameTextView.setText(mUser.nickname);
			if (!TextUtils.isEmpty(mUser.integral)) {
				mIntegralTextView.setText(mContext.getString(R.string.integral) + "：" + mUser.integral);
			}
			//头像
			if (!TextUtils.isEmpty(mUser.headimg)) {
				mImageLoader.getBitmap(mContext, mHeaderView, null, mUser.headimg, 0, false, false);
			}
			// Sex value 2 picks the female icon; every other value, including unset, shows the
			// male one.
			if (mUser.sex == 2) {
				mSexIcon.setImageResource(R.drawable.female_icon);
			}else {
				mSexIcon.setImageResource(R.drawable.male_icon);
			}
			// Age is shown only when a birthday is set (0 = unset). It is converted to a date
			// first, then to an age in years.
			if (String.valueOf(mUser) != null && mUser.birthday != 0) {
				String birth = FeatureFunction.BirthTimeStamp2Date(String.valueOf(mUser.birthday));
				mYears.setText(String.valueOf(FeatureFunction.dateToAge(birth) + mContext.getString(R.string.sui)));
			}
		}
	}
    
    /**
     * Each action only refreshes this screen's labels or the stored points, and the login-refresh
     * action is accepted but ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UPDATE_PROFILE_ACTION)) {
				mUser = BusCommon.getLoginResult(mContext);
				update();
			}else if (action.equals(REFRESH_NOTIFY_ACTION)) {
				showNotifyCount();
				// The "ext" extra carries the new points value; when it is present it is saved
				// into the stored login result before the label is updated.
				final String integral = intent.getStringExtra("ext");
				//更新本地个人的积分信息
				if (!TextUtils.isEmpty(integral)) {
					//将本地用户信息的积分更新
					login = BusCommon.getLoginResult(mContext);
					login.integral = integral;
					  BusCommon.saveLoginResult(mContext, login);
				}
				if (!TextUtils.isEmpty(integral)) {
					mIntegralTextView.setText(mContext.getString(R.string.integral) + "：" + integral);
				}
				//发广播告诉刷新积分动态接口
				mContext.sendBroadcast(new Intent(BusTabActivity.ACTION_REFRESH_INTEGRAL));
			}else if (action.equals(MainActivity.ACTION_REFRESH_PROFILE)) {
				// 此广播无需处理
			}else if (action.equals(BusTabActivity.ACTION_REFRESH_INTEGRAL)) {
				login = BusCommon.getLoginResult(mContext);
				//刷新剩余的积分信息
				if (!TextUtils.isEmpty(login.integral)) {
					mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
				}
			}
		}
	};
	
    /**
     * Opens the shared readable database and counts unread notify rows; the badge is hidden when
     * the count is 0.
     */
    private void showNotifyCount() {
		SQLiteDatabase db = DBHelper.getInstance(mContext).getReadableDatabase();
		NotifyTable table = new NotifyTable(db);
		int count = table.queryUnread();
		mNotifyCountTextView.setText(String.valueOf(count));
		if (count == 0) {
			mNotifyCountTextView.setVisibility(View.GONE);
		}else {
			mNotifyCountTextView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each row opens its own screen; the avatar opens a full image only when a headimg URL
		// exists.
		switch (v.getId()) {
		case R.id.header:
			if (!TextUtils.isEmpty(mUser.headimg)) {
				Intent headerIntent = new Intent(mContext, ShowImageActivity.class);
				headerIntent.putExtra("imageurl", mUser.headimg);
				startActivity(headerIntent);
			}
			break;
		case R.id.profileLayout:
			Intent profileIntent = new Intent(mContext,EditProfileActivity.class);
			startActivity(profileIntent);
			break;

		case R.id.vip_layout:
			Intent cardIntent = new Intent(mContext,CardTabActivity.class);
			startActivity(cardIntent);
			break;
		case R.id.order_layout:
			Intent orderIntent = new Intent(mContext,OrderLineDetailActivity.class);
			startActivity(orderIntent);
		  break;
		case R.id.pswlayout:
			SharedPreferences sharePreferences = mContext.getSharedPreferences("LOCAL_PASSWORD", Context.MODE_PRIVATE);
			passwordType = sharePreferences.getString("passwordType","");
			String password = sharePreferences.getString("locacpassword", "");
			boolean haspassword = sharePreferences.getBoolean("haslocalpassword", false);

			// With a lock set, the stored type chooses the checking screen, and the saved password
			// is passed so that screen can verify it; both need a non-empty password with the flag
			// set.
			if (mHasPwd) {
				if(passwordType.equals("gesture")){
					if(haspassword&& password != null&&!password.equals("")){
						Intent deleteIntent = new Intent();
						deleteIntent.setClass(mContext, DeleteLockActivity.class);
						deleteIntent.putExtra("password", password);
						startActivityForResult(deleteIntent, DELETE_PWD_REQUEST);
					}
				}else if(passwordType.equals("number")){
					if(haspassword&& password != null&&!password.equals("")){
						Intent deleteIntent = new Intent();
						deleteIntent.setClass(mContext, NumberLockActivity.class);
						deleteIntent.putExtra("password", password);
						// The number lock gets type 3 for deletion here and type 0 for setup in
						// the dialog.
						deleteIntent.putExtra("type", 3);
						startActivityForResult(deleteIntent, DELETE_PWD_REQUEST);
					}
				}
			}else {
				// With no lock, the user first picks a lock type from the bottom dialog.
				showPswTypeDialog(mContext);
			}
			break;

		case R.id.pay_layout:
			Intent payRecordIntent = new Intent(mContext,BusPayRecordActivity.class);
			startActivity(payRecordIntent);
			break;
		case R.id.consume_layout:
			Intent consumeIntent = new Intent(mContext,CardConsumeListActivity.class);
			startActivity(consumeIntent);
			break;
		case R.id.help_layout:
			Intent helpIntent = new Intent(mContext,SearchForHelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.notificationlayout:
			Intent notifyIntent = new Intent(mContext,NotifyActivity.class);
			startActivity(notifyIntent);
			break;
		case R.id.settinglayout:
			Intent settingIntent = new Intent(mContext,SettingActivity.class);
			startActivity(settingIntent);
			break;
		case R.id.loginbtn:
			// Login only broadcasts the logout action; this screen itself changes nothing.
			mContext.sendBroadcast(new Intent(MainActivity.ACTION_LOGIN_OUT));
			break;
		}
	}
	
	/**
	 * Builds a bottom-anchored chooser that reuses the picture dialog layout, renaming its camera
	 * and gallery buttons to the two lock types.
	 */
	private void showPswTypeDialog(Context context) {
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) inflater
				.inflate(R.layout.choose_picture_dialog, null);

		// A minimum width far above any screen width makes the layout stretch to the full dialog
		// width.
		layout.setMinimumWidth(10000);

		Button gesturePswBtn = (Button) layout.findViewById(R.id.camera);
		Button numPswBtn = (Button) layout.findViewById(R.id.gallery);
		Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
		gesturePswBtn.setText(mContext.getString(R.string.gesture_psw));
		// The gesture button is hidden, so only the number lock can be chosen here.
		gesturePswBtn.setVisibility(View.GONE);
		numPswBtn.setText(mContext.getString(R.string.number_psw));
		cancelBtn.setText(mContext.getString(R.string.cancel));

		gesturePswBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				Intent localPwdIntent = new Intent();
				localPwdIntent.setClass(mContext, LockSetupActivity.class);
				startActivityForResult(localPwdIntent, SETTING_PWD_REQUEST);
			}
		});
		
		numPswBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				Intent localPwdIntent = new Intent();
				localPwdIntent.setClass(mContext, NumberLockActivity.class);
				localPwdIntent.putExtra("type", 0);
				startActivityForResult(localPwdIntent, SETTING_PWD_REQUEST);
			}
		});

		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		// With bottom gravity, the dialog sits against the bottom edge of the screen.
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);

		dlg.setContentView(layout);
		dlg.show();
	}	
	
	/**
	 * Unregisters the receiver, clears the avatar and frees the loader's bitmaps so the images are
	 * released with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		
		mHeaderView.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		
		System.gc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult","requestCode = " + requestCode);
		switch (requestCode) {
		case  SETTING_PWD_REQUEST:
			// A successful setup sets the flag, switches the label to delete and saves the flag to
			// preferences.
			if (resultCode == Activity.RESULT_OK) {
				mHasPwd = true;
				mPswTextView.setText(mContext.getString(R.string.delete_psw));
				SharedPreferences sharePreferences = getSharedPreferences("LOCAL_PASSWORD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharePreferences.edit();
				editor.putBoolean("haslocalpassword", mHasPwd);
				editor.commit();
			}
			break;
		case DELETE_PWD_REQUEST:
			// A successful deletion changes only the in-memory flag and label; no preference is
			// written here.
			if (resultCode == Activity.RESULT_OK) {
				mPswTextView.setText(mContext.getString(R.string.create_psw));
				mHasPwd = false;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
