/*
 * Hosts the app's five tabs and holds them back behind a guide screen, a login screen and a
 * profile-completion screen. onCreate registers one receiver for app-wide broadcasts. It then
 * launches the guide when the stored app version differs, or else the login screen, or else builds
 * the tabs directly. onActivityResult chains these screens by request code until initTabActivity
 * runs, and a successful login goes through a LOGIN_SUCCESS_ACTION broadcast back to that same
 * receiver, so the receiver must be registered first. Worker threads for the upgrade check report
 * only through mHandler, which shows toasts and dialogs on the main thread.
 */
package com.valtebex.yfhybus;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.entity.Version;
import com.valtebex.yfhybus.entity.VersionInfo;
import com.valtebex.yfhybus.exception.ExceptionHandler;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.tab.TabActivity;
import com.valtebex.yfhybus.tab.TabHost;
import com.valtebex.yfhybus.widget.CustomProgressDialog;

public class MainActivity extends TabActivity {
	public static final int NORMAL = 1;
	/**
	 * Tab tags. The same strings are the LocalActivityManager ids that initTabActivity destroys
	 * before it rebuilds the tabs, so a tag and its id must stay equal.
	 */
	public static final String DISCOUNT = "Discount";
	public static final String CARD = "Card";
	public static final String EXCHANGE = "Exchange";
	public static final String PROFILE = "Profile";
	public static final String APPLICATION = "Application";
	public static final String SWITCH_TAB = "com.valtebex.yfhybusshoper.intent.action.SWITCH_TAB";
	public static final String EXIT_ACTION = "com.valtebex.yfhybusshoper.intent.action.EXIT_ACTION";
	public static final String ACTION_UPDATE_SESSION_COUNT = "com.valtebex.yfhybusshoper.intent.action.ACTION_UPDATE_SESSION_COUNT";
	public static final String ACTION_CALLBACK = "com.valtebex.yfhybusshoper.intent.action.ACTION_CALLBACK";
	public static final String ACTION_REFRESH_FRIEND = "com.valtebex.yfhybusshoper.intent.action.ACTION_REFRESH_FRIEND";
	public static final String ACTION_LOGIN_OUT = "com.valtebex.yfhybusshoper.intent.action.ACTION_LOGIN_OUT";

	public static final String ACTION_REFRESH_NOTIFIY = "com.valtebex.yfhybusshoper.intent.action.ACTION_REFRESH_NOTIFIY";
	public static final String ACTION_REFRESH_PROFILE = "com.valtebex.yfhybusshoper.intent.action.ACTION_REFRESH_PROFILE";
	public static final String RESET_TAB = "com.valtebex.yfhybusshoper.intent.action.RESET_TAB";
	/**
	 * Sent by onActivityResult when a LOGIN_REQUEST comes back RESULT_OK; mReceiver answers it by
	 * building the tabs.
	 */
	public static final String LOGIN_ACTION = "busshoper_login_action";
	public static final String LOGIN_SUCCESS_ACTION = "busshoper_login_success_action";
	public static final String ISNOTIFY = "isNotify";

	/**
	 * Sent when login ends with any result other than RESULT_OK or RESULT_EXIT; mReceiver then
	 * finishes the activity and ends the process.
	 */
	public static final String SYSTEM_EXIT = "com.valtebex.yfhybusshoper.intent.action.SYSTEM_EXIT";
	private TabHost mTabHost;
	private Context mContext;

	private User login;
	private boolean mIsRegisterReceiver = false;
	/**
	 * Request codes told apart in onActivityResult; each must differ from LOGIN_REQUEST and from
	 * the others.
	 */
	private static final int SHOW_COMPLETE_REQUEST = 511;
	private static final int SHOW_GUIDE_REQUEST = 6541;
	private CustomProgressDialog progressDialog = null;
	private int type = TAB;
	private int logintype = NORMAL;
	private BluetoothAdapter bluetoothAdapter;

	private static final long LONG_PRESS_TIME = 2000;
	private Version mVersion;
	public static final String ACTION_NETWORK_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String ACTION_NOTIFY_MBEACON_LIST = "action_notify_mbeacon_list";
	public static final String MBEACON_LIST = "mbeacon_list";
	/**
	 * ----------------------------Handler消息-----------------------------
	 */
	public static final int MSG_LOAD_ERROR = 11818;

	public static final int SHOW_LOADINGMORE_INDICATOR = 11105;

	public static final int HIDE_LOADINGMORE_INDICATOR = 11106;

	public static final int SHOW_SCROLLREFRESH = 11117;

	public static final int HIDE_SCROLLREFRESH = 11118;

	public static final int SHOW_SENDMSG_TIP = 11119;

	public static final int CLEAR_ADAPTER = 11124;

	public static final int UPDATE_UI_ADAPTER = 11123;

	public static final int MSG_NETWORK_ERROR = 11306;

	public static final int MSG_TIME_OUT_EXCEPTION = 11307;

	public static final int HIDE_PROGRESS_DIALOG = 11113;

	public static final int HAVE_NEW_BUS_VERSION = 11316;
	public static final int NO_NEW_VERSION = 11315;

	public boolean mIsLongPressed = false;

	protected AlertDialog mDownDialog;

	public static final int TAB = 0;
	public static final int SHOW_PROGRESS_DIALOG = 11112;
	public static final int SHOW_UPGRADE_DIALOG = 0x2711;

	public static final int LOGIN_FAILED_PROMPT = 319;

	public static final int LIST_LOAD_FIRST = 0x1f5;
	public static final int LIST_LOAD_REFRESH = 0x1f6;
	public static final int LIST_LOAD_MORE = 0x1f7;

	public static final int UNLOGIN_REQUEST = 0x18f03d;
	// 退出码
	public static final int RESULT_EXIT = 702, LOGIN_REQUEST = 29312;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed first, so an uncaught exception later in onCreate, or on any thread, goes to
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		// Makes sure the Bus folder exists on external storage before any screen starts.
		FeatureFunction.newFolder(Environment.getExternalStorageDirectory() + "/Bus/");

		mContext = this;
		BusCommon.verifyNetwork(mContext);
		// Registered before any screen is launched, because a successful login reaches the tabs
		// only as a broadcast to this receiver.
		registerNetWorkMonitor();// 注册网络监听广播

		// When startGuidePage has launched the guide, nothing else happens here; the
		// SHOW_GUIDE_REQUEST result later repeats the login check below.
		if (!startGuidePage()) {
			if (!BusCommon.isLogin(mContext)) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(intent, LOGIN_REQUEST);
			} else {
					initTabActivity();
			}
		}
	}

	/**
	 * 注册网络监听
	 */
	private void registerNetWorkMonitor() {
		// A single filter and a single receiver serve every app-wide action that mReceiver
		// handles.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NETWORK_CHANGE);
		filter.addAction(EXIT_ACTION);// 退出程序广播
		filter.addAction(ACTION_REFRESH_NOTIFIY);// 刷新消息广播
		filter.addAction(ACTION_UPDATE_SESSION_COUNT);// 刷新会话广播
		filter.addAction(ACTION_CALLBACK);
		filter.addAction(ACTION_REFRESH_FRIEND);// 刷新好友广播
		filter.addAction(ACTION_LOGIN_OUT);// 退出登录广播
		filter.addAction(LOGIN_SUCCESS_ACTION);// 登录成功广播
		filter.addAction(SYSTEM_EXIT);
		// These app-internal actions are kept from other apps: by NOT_EXPORTED from Android 13 on,
		// where the system's network broadcast still arrives, and before that by the app's own
		// signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, Manifest.permission.BROADCAST, null);
		}
		// The flag lets onDestroy unregister only when registration happened, and only once.
		mIsRegisterReceiver = true;
	}

	/**
	 * 网络监听，退出程序
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Connectivity changes arrive but are ignored; each worker thread calls
			// BusCommon.verifyNetwork itself before it goes to the network.
			if (action.equals(ACTION_NETWORK_CHANGE)) {
				// 网络变化时不做处理
			} else if (action.equals(SWITCH_TAB)) {
				mTabHost.setCurrentTabByTag(APPLICATION);
			} else if (action.equals(EXIT_ACTION)) {// 退出
				// The task is sent to the background before the process ends, so the exit is not
				// shown as a screen closing.
				moveTaskToBack(true);
				System.exit(0);

			} else if (ACTION_UPDATE_SESSION_COUNT.equals(action)) {
				sessionPromptUpdate();
			} else if (ACTION_LOGIN_OUT.equals(action)) {
				// Logout shows login again; its result goes through the LOGIN_REQUEST branch of
				// onActivityResult, so success rebuilds the tabs and anything else exits.
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_REQUEST);
				FeatureFunction.stopService(mContext);
			} else if (LOGIN_SUCCESS_ACTION.equals(action)) {

				// Rebuilds every tab from scratch, just as on a first start.
				initTabActivity();

			} else if (SYSTEM_EXIT.equals(action)) {
				finish();
				System.exit(0);
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of Back is consumed here, moving the task to the background instead
		// of finishing; every other event, including Back's ACTION_UP, goes to the superclass.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				moveTaskToBack(true);
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * 启动引导页
	 * 
	 * @return
	 */
	private boolean startGuidePage() {
		// Compares the "app_version" stored in version_shared (0 when never stored) with
		// FeatureFunction.getAppVersion. On a first run, stored 0 against an installed 5 differs,
		// so GuideActivity starts and true is returned. Nothing in this method writes the stored
		// value.
		boolean isShowGuide = false;
		SharedPreferences sharePre = getSharedPreferences("version_shared",
				MODE_PRIVATE);
		int version = sharePre.getInt("app_version", 0);
		if (version != FeatureFunction.getAppVersion(mContext)) {
			// 显示引导界面
			Intent intent = new Intent();
			intent.setClass(this, GuideActivity.class);
			startActivityForResult(intent, SHOW_GUIDE_REQUEST);
			isShowGuide = true;
		}
		return isShowGuide;
	}

	/**
	 * 判断信息是否完整
	 * 
	 * @param login
	 * @return
	 */
	private boolean checkValue(User login) {
		// A user counts as complete only when it is non-null and has a non-empty nickname; a null
		// user, or a null or empty nickname, gives false.
		boolean ischeck = true;
		if (login != null && !login.equals("")) {

			if (login.nickname == null || login.nickname.equals("")) {
				ischeck = false;
			}

		} else {
			ischeck = false;
		}

		return ischeck;

	}

	/**
	 * 程序Tab
	 */
	public void initTabActivity() {

		// 处理用户信息是否完整

		checkComplete();// 判断用户信息是否完整
		// checkComplete, just above, either starts the upgrade check or launches CompleteActivity
		// without waiting; the tabs are built either way, and a RESULT_OK from CompleteActivity
		// calls this method again.
		FeatureFunction.startService(mContext);
		mTabHost = this.getTabHost();
		LocalActivityManager localActivityManager = mTabHost
				.getLocalActivityManager();
		// Destroys the old tab activities by tag, so a repeated call (after login, completion or
		// RESET_TAB) starts fresh ones instead of reusing stale ones; clearAllTabs then removes
		// their indicators.
		if (localActivityManager != null) {
			localActivityManager.destroyActivity(APPLICATION, true);
			localActivityManager.destroyActivity(DISCOUNT, true);
			localActivityManager.destroyActivity(EXCHANGE, true);
			localActivityManager.destroyActivity(PROFILE, true);
			localActivityManager.destroyActivity(CARD, true);
		}
		mTabHost.clearAllTabs();
		// ProfileTab stores the points that messages bring (ACTION_REFRESH_NOTIFY), so it starts with the tabs.
		localActivityManager.startActivity(PROFILE, new Intent().setClass(this, ProfileTab.class));
		Drawable dw = mContext.getResources().getDrawable(
				R.drawable.selector_tab_one);
		// The order of addTab calls fixes the tab indexes: APPLICATION 0, DISCOUNT 1, EXCHANGE 2,
		// CARD 3, PROFILE 4.
		Intent intent = new Intent().setClass(this, BusTabActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec(APPLICATION)
				.setIndicator(mContext.getString(R.string.bus), dw)
				.setContent(intent));

		intent = new Intent().setClass(this, DiscountTab.class);
		dw = mContext.getResources().getDrawable(R.drawable.selector_tab_two);
		mTabHost.addTab(mTabHost.newTabSpec(DISCOUNT)
				.setIndicator(mContext.getString(R.string.discount_tab), dw)
				.setContent(intent));

		intent = new Intent().setClass(this, AddConsumeActivity.class);
		dw = mContext.getResources().getDrawable(R.drawable.selector_tab_five);
		mTabHost.addTab(mTabHost.newTabSpec(EXCHANGE)
				.setIndicator(mContext.getString(R.string.exchange_tab), dw)
				.setContent(intent));

		intent = new Intent().setClass(this, CardTabActivity.class);
		dw = mContext.getResources().getDrawable(R.drawable.selector_tab_three);
		mTabHost.addTab(mTabHost.newTabSpec(CARD)
				.setIndicator(mContext.getString(R.string.vip), dw)
				.setContent(intent));

		// PROFILE is index 4, the index that sessionPromptUpdate passes to setCount, so moving
		// this tab would move the unread badge.
		dw = mContext.getResources().getDrawable(R.drawable.selector_tab_four);
		intent = new Intent().setClass(this, ProfileTab.class);
		mTabHost.addTab(mTabHost.newTabSpec(PROFILE)
				.setIndicator(mContext.getString(R.string.profile_tab), dw)
				.setContent(intent));

		// The badge is set only after all tabs exist, because setCount addresses the tab by index.
		sessionPromptUpdate();

		// Opens on the first tab, APPLICATION.
		mTabHost.setCurrentTab(0);
	}

	// 检查用户信息是否完整
	private void checkComplete() {
		// Loads the stored login. A complete profile starts the upgrade check on a worker thread;
		// an incomplete one opens CompleteActivity with the user as the "user" extra.
		login = BusCommon.getLoginResult(mContext);
		if (checkValue(login)) {
			checkUpgrade();
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, CompleteActivity.class);
			intent.putExtra("user", login);
			startActivityForResult(intent, SHOW_COMPLETE_REQUEST);
		}
	}

	/**
	 * onResume函数
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 设置应用是否在后台
		BusCommon.appOnResume(mContext);
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
				Toast.makeText(mContext, "蓝牙未打开，正在为你手动打开",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * OnPause函数
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with BusCommon.appOnResume in onResume, so the two calls bracket the time this
		// activity is visible.
		BusCommon.appOnStop(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is cleared before unregistering, so a second pass cannot unregister twice.
		if (mIsRegisterReceiver) {
			mIsRegisterReceiver = false;
			unregisterReceiver(mReceiver);
		}
		System.exit(0);
	}

	/**
	 * onActivityResult函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Ties the startup screens together: guide leads to login or to the tabs, completion leads
		// to the tabs, and the login result is turned into a broadcast.
		switch (requestCode) {
		case SHOW_COMPLETE_REQUEST:
			if (resultCode == RESULT_OK) {
				initTabActivity();
			}
			break;
		case SHOW_GUIDE_REQUEST:
			// Any result from the guide other than RESULT_OK does nothing, so the activity stays
			// without tabs.
			if (resultCode == RESULT_OK) {
				// 判断用户是否登录
				if (!BusCommon.isLogin(mContext)) {
					Intent loginintent = new Intent(mContext,
							LoginActivity.class);
					startActivityForResult(loginintent, LOGIN_REQUEST);
				} else {
					initTabActivity();
				}
			}
			break;

		case LOGIN_REQUEST:
			// RESULT_EXIT returns at once, so super.onActivityResult is not called for it.
			if (resultCode == RESULT_EXIT) {
				finish();
				return;
			}
			if (resultCode == RESULT_OK) {

				sendBroadcast(new Intent(LOGIN_SUCCESS_ACTION));
			} else {
				// Any other result, for example RESULT_CANCELED when the user backs out of login,
				// ends the app through the receiver's SYSTEM_EXIT branch.
				sendBroadcast(new Intent(SYSTEM_EXIT));
			}
			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 刷新消息
	 */
	public void sessionPromptUpdate() {

		// Counts the unread rows through NotifyTable.queryUnread and shows the count on tab index
		// 4. Any failure, including a null mTabHost before the tabs exist, is only logged.
		try {
			SQLiteDatabase dbDatabase = DBHelper.getInstance(mContext)
					.getReadableDatabase();
			NotifyTable notifyTable = new NotifyTable(dbDatabase);
			int count = notifyTable.queryUnread();
			mTabHost.setCount(4, count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A true "notify" extra opens NotifyActivity; otherwise a RESET_TAB action rebuilds the
		// tabs. super.onNewIntent runs only for a non-null intent.
		if (intent != null) {
			boolean isNotify = intent.getBooleanExtra("notify", false);
			if (isNotify) {
				Intent chatIntent = new Intent(mContext, NotifyActivity.class);

				startActivity(chatIntent);
			} else {
				if (intent.getAction() != null) {
					if (intent.getAction().equals(RESET_TAB)) {
						initTabActivity();
					}
				}
			}
			super.onNewIntent(intent);
		}
	}

	private void exitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setTitle(mContext.getString(R.string.confirm_exit));
		dialog.setButton(mContext.getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}

				});
		dialog.setButton2(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * 检查更新
	 */
	private void checkUpgrade() {
		// The network call runs on a new thread. Only a state code of 0 together with
		// mHasNewVersion posts SHOW_UPGRADE_DIALOG, and a BusException is only logged.
		new Thread() {

			@Override
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					try {
						VersionInfo result = BusCommon.getFimilarInfo()
								.checkUpgrade();
						if (result != null) {
							if (result.mState != null) {
								if (result.mState.code == 0) {
									// mVersion is written on this worker thread and read on the
									// main thread by showUpgradeDialog, after the handler message
									// posted below.
									mVersion = result.mVersion;
									if (mVersion.mHasNewVersion) {
										mHandler.sendEmptyMessage(SHOW_UPGRADE_DIALOG);
									}
								}
							}
						}
					} catch (BusException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Handler消息处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_UPGRADE_DIALOG:
				showUpgradeDialog();
				break;
			case MSG_NETWORK_ERROR:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				hideProgressDialog();
				break;
			case MSG_TIME_OUT_EXCEPTION:
				// obj is expected to be a String; null or empty falls back to the timeout text.
				String error = (String) msg.obj;
				if (error == null || error.equals("")) {
					error = mContext.getString(R.string.timeout);
				}

				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				hideProgressDialog();
				break;
			case HIDE_PROGRESS_DIALOG:// 隐藏进度条

				hideProgressDialog();
				break;
			case NO_NEW_VERSION:// 已经是最新版本

				Toast.makeText(
						getApplicationContext(),
						mContext.getString(R.string.no_version),
						Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	protected AlertDialog mUpgradeNotifyDialog;

	/**
	 * 提示附近有丢失的设备
	 */
	private void showFindDeviceDialog(final NotifyVo notifyVo) {
		LayoutInflater factory = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View serviceView = factory.inflate(R.layout.client_dialog, null);
		TextView titleTextView = (TextView) serviceView.findViewById(R.id.title);
		titleTextView.setText("提示");
		TextView contentView = (TextView) serviceView
				.findViewById(R.id.updatelog);
		contentView.setText("有人的becon丢失了，就在附近，告诉他么？");
		Button okBtn = (Button) serviceView.findViewById(R.id.okbtn);
		okBtn.setText(mContext.getString(R.string.confirm));
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageReply(notifyVo, 1);
				if (mUpgradeNotifyDialog != null) {
					mUpgradeNotifyDialog.dismiss();
					mUpgradeNotifyDialog = null;
				}
			}
		});

		Button cancelBtn = (Button) serviceView.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageReply(notifyVo, 0);
				if (mUpgradeNotifyDialog != null) {
					mUpgradeNotifyDialog.dismiss();
					mUpgradeNotifyDialog = null;
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mUpgradeNotifyDialog = builder.create();
		mUpgradeNotifyDialog.show();
		mUpgradeNotifyDialog.setContentView(serviceView);

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(FeatureFunction.dip2px(mContext, 10), 0,
				FeatureFunction.dip2px(mContext, 10), 0);
		serviceView.setLayoutParams(layout);
	}

	/**
	 * 检测到有最新版本
	 */
	private void showUpgradeDialog() {
		// Shares mUpgradeNotifyDialog with the other custom dialog; each button dismisses the
		// dialog and nulls the field, so the field holds only the dialog on screen.
		LayoutInflater factory = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View serviceView = factory.inflate(R.layout.client_dialog, null);
		TextView titleTextView = (TextView) serviceView.findViewById(R.id.title);
		titleTextView.setText(mContext.getString(R.string.check_new_version));
		TextView contentView = (TextView) serviceView
				.findViewById(R.id.updatelog);
		// mVersion was set by checkUpgrade before the message that leads here was posted.
		contentView.setText(mVersion.description);
		Button okBtn = (Button) serviceView.findViewById(R.id.okbtn);
		okBtn.setText(mContext.getString(R.string.upgrade));
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download view opens first, and the prompt is dismissed after it.
				showDownloadApkDialog();
				if (mUpgradeNotifyDialog != null) {
					mUpgradeNotifyDialog.dismiss();
					mUpgradeNotifyDialog = null;
				}
			}
		});

		Button cancelBtn = (Button) serviceView.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUpgradeNotifyDialog != null) {
					mUpgradeNotifyDialog.dismiss();
					mUpgradeNotifyDialog = null;
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mUpgradeNotifyDialog = builder.create();
		mUpgradeNotifyDialog.show();
		// setContentView comes after show because the AlertDialog installs its own layout when
		// first shown, and that layout would replace a view set earlier.
		mUpgradeNotifyDialog.setContentView(serviceView);

		// Fills the width, with 10dp side margins turned into pixels by dip2px.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(FeatureFunction.dip2px(mContext, 10), 0,
				FeatureFunction.dip2px(mContext, 10), 0);
		serviceView.setLayoutParams(layout);
	}

	private void messageReply(final NotifyVo notify, final int type) {

		Message msg = new Message();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(msg);
		new Thread() {

			@Override
			public void run() {

				// 首先验证当前网络连接状态
				if (BusCommon.verifyNetwork(mContext)) {
					try {
						AppState result = BusCommon.getFimilarInfo()
								.messageReply(notify.messageId, type);
						if (result == null || result.code != 0) {
							Message msg = new Message();
							if (result != null && (!TextUtils.isEmpty(result.errorMsg))) {
								msg.obj = result.errorMsg;
							} else {
								msg.obj = mContext
										.getString(R.string.operate_failed);
							}

							msg.what = MSG_LOAD_ERROR;
							mHandler.sendMessage(msg);
						}

					} catch (BusException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MSG_TIME_OUT_EXCEPTION;
						msg.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(msg);
					}
				} else {
					mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		}.start();
	}

	private void showDownloadApkDialog() {

		// Hands downloadUrl to whatever app handles ACTION_VIEW. A parse failure, or no app able
		// to handle the intent, is swallowed, and nothing happens.
		if (mVersion != null) {
			try {
				Uri uri = Uri.parse(mVersion.downloadUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 显示Dialog
	 * @param msg
	 */
	public void showProgressDialog(String msg) {
		// The message is set only when the dialog is created, so a call while a dialog already
		// exists keeps the earlier message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}
	/**
	 * 隐藏Dialog
	 */
	public void hideProgressDialog() {
		// A dismissed dialog is dropped, so the next show builds a new one with the new message; a
		// dialog that exists but is not showing is kept.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	/**
	 * 判断手机时候按下长按
	 * @param curDownX
	 * @param curDownY
	 * @param currentX
	 * @param currentY
	 * @param curDowntime
	 * @param currentTime
	 * @param minTime
	 * @return
	 */
	static boolean isLongPressed(float curDownX, float curDownY,
			float currentX, float currentY, long curDowntime,
			long currentTime, long minTime) {

		// Gives true when the pointer moved at most 10 on each axis and was held at least minTime.
		// For example, a press at (100,100) at time 0 and a current point of (105,108) at 2100
		// with minTime 2000 gives ux 5, uy 8 and lastTime 2100, so true; a current point of
		// (112,100) gives ux 12, so false.
		float ux = Math.abs(currentX - curDownX);
		float uy = Math.abs(currentY - curDownY);

		long lastTime = currentTime - curDowntime;

		if (ux <= 10.0f
				&& uy <= 10.0f
				&& lastTime >= minTime) {
			return true;
		} else {
			return false;
		}
	}

}
