/*
 * Settings screen whose rows open other screens, check for an upgrade or log out. The upgrade
 * check runs on a worker thread that only posts messages to mHandler, using MainActivity's message
 * codes. mHandler runs on the main thread and does all the dialog and toast work. The screen
 * registers for the finish broadcast, so logout, which sends that broadcast, closes this screen
 * too.
 */
package com.valtebex.yfhybus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.Version;
import com.valtebex.yfhybus.entity.VersionInfo;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;

/**
 * Settings: change password, feedback, check for a new app version, help page, log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Passed as extra "type" to UserProtocalActivity, which compares it with this constant to
	 * choose the help page.
	 */
	public static final String HELP = "help";

	/**
	 * The worker thread writes this before it posts SHOW_UPGRADE_DIALOG, and showUpgradeDialog
	 * reads it after, so the dialog sees the version that triggered it.
	 */
	private Version mVersion;
	private AlertDialog mUpgradeNotifyDialog;

	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so it is bound to the main looper and handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainActivity.SHOW_PROGRESS_DIALOG:
				showProgressDialog((String) msg.obj);
				break;
			case MainActivity.SHOW_UPGRADE_DIALOG:
				// Each result first hides the progress dialog. hideProgressDialog does nothing
				// when no dialog is showing, so cases reached without one, such as the network
				// error, are harmless.
				hideProgressDialog();
				showUpgradeDialog();
				break;
			case MainActivity.NO_NEW_VERSION:
				hideProgressDialog();
				Toast.makeText(mContext, mContext.getString(R.string.no_version),
						Toast.LENGTH_LONG).show();
				break;
			case MainActivity.MSG_NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case MainActivity.MSG_TIME_OUT_EXCEPTION:
				hideProgressDialog();
				String error = (String) msg.obj;
				// A missing or empty text falls back to the generic timeout text; the load-error
				// case below does the same with load_error.
				if (error == null || error.equals("")) {
					error = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
			case MainActivity.MSG_LOAD_ERROR:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					error_Detail = mContext.getString(R.string.load_error);
				}
				Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.setting);
		// Registered before the views are built, so the screen closes on ACTION_FINISH, including
		// the one that logout sends from here.
		registerFinishReceiver();
		initComponent();
	}

	private void initComponent() {
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.setting));
		mLeftBtn.setOnClickListener(this);

		RelativeLayout modifyLayout = (RelativeLayout) findViewById(R.id.modifylayout);
		modifyLayout.setOnClickListener(this);
		RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.feedbacklayout);
		feedbackLayout.setOnClickListener(this);
		RelativeLayout upgradeLayout = (RelativeLayout) findViewById(R.id.checkupgradelayout);
		upgradeLayout.setOnClickListener(this);
		RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.helplayout);
		helpLayout.setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);

		TextView versionView = (TextView) findViewById(R.id.version);
		versionView.setText(FeatureFunction.getAppVersionName(mContext));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.modifylayout:
			startActivity(new Intent(mContext, ModifyPwdActivity.class));
			break;
		case R.id.feedbacklayout:
			startActivity(new Intent(mContext, FeedBackActivity.class));
			break;
		case R.id.checkupgradelayout:
			checkUpgrade();
			break;
		case R.id.helplayout:
			Intent helpIntent = new Intent(mContext, UserProtocalActivity.class);
			helpIntent.putExtra("type", HELP);
			startActivity(helpIntent);
			break;
		case R.id.logout:
			logout();
			break;
		}
	}

	/**
	 * Ends the login as the lock screens' forced log-out does, the local lock left as it is;
	 * MainActivity then stops PushService and shows the log-in.
	 */
	private void logout() {
		SharedPreferences.Editor editor = getSharedPreferences("login_shared",
				Context.MODE_PRIVATE).edit();
		// Only the "login" key is removed; other values in login_shared stay.
		editor.remove("login");
		editor.commit();
		BusCommon.setUid("");
		// ACTION_FINISH closes every screen that registered through registerFinishReceiver, this
		// one included.
		sendBroadcast(new Intent("com.account.intent.action.ACTION_FINISH"));
		sendBroadcast(new Intent(MainActivity.ACTION_LOGIN_OUT));
	}

	/**
	 * Same request as MainActivity.checkUpgrade, which is private there; here "no new version" is
	 * told too, since the user asked.
	 */
	private void checkUpgrade() {
		// Without a network, the handler shows the error toast and no thread is started.
		if (!BusCommon.verifyNetwork(mContext)) {
			mHandler.sendEmptyMessage(MainActivity.MSG_NETWORK_ERROR);
			return;
		}
		Message message = new Message();
		message.what = MainActivity.SHOW_PROGRESS_DIALOG;
		message.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(message);
		new Thread() {
			@Override
			public void run() {
				try {
					VersionInfo result = BusCommon.getFimilarInfo().checkUpgrade();
					// Success needs a state with code 0. Anything else, including a null result,
					// is a load error, which carries the server's errorMsg when there is one.
					if (result != null && result.mState != null && result.mState.code == 0) {
						mVersion = result.mVersion;
						// A success with no version object counts as no new version.
						if (mVersion != null && mVersion.mHasNewVersion) {
							mHandler.sendEmptyMessage(MainActivity.SHOW_UPGRADE_DIALOG);
						} else {
							mHandler.sendEmptyMessage(MainActivity.NO_NEW_VERSION);
						}
					} else {
						Message msg = new Message();
						msg.what = MainActivity.MSG_LOAD_ERROR;
						if (result != null && result.mState != null
								&& !TextUtils.isEmpty(result.mState.errorMsg)) {
							msg.obj = result.mState.errorMsg;
						}
						mHandler.sendMessage(msg);
					}
				} catch (BusException e) {
					// A BusException is reported with the timeout text.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
					msg.obj = mContext.getString(R.string.timeout);
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * The update dialog of MainActivity: the description, then Update opens downloadUrl in the
	 * browser.
	 */
	private void showUpgradeDialog() {
		LayoutInflater factory = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its layout params are set by hand at the end.
		View serviceView = factory.inflate(R.layout.client_dialog, null);
		TextView titleTextView = (TextView) serviceView.findViewById(R.id.title);
		titleTextView.setText(mContext.getString(R.string.check_new_version));
		TextView contentView = (TextView) serviceView.findViewById(R.id.updatelog);
		contentView.setText(mVersion.description);
		Button okBtn = (Button) serviceView.findViewById(R.id.okbtn);
		okBtn.setText(mContext.getString(R.string.upgrade));
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from parsing or opening the link is swallowed, so the dialog still
				// closes.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVersion.downloadUrl)));
				} catch (Exception e) {
				}
				mUpgradeNotifyDialog.dismiss();
			}
		});

		Button cancelBtn = (Button) serviceView.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUpgradeNotifyDialog.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mUpgradeNotifyDialog = builder.create();
		// The content view is set after show() because an AlertDialog builds its own layout when
		// it is first shown, and that would replace a view set earlier.
		mUpgradeNotifyDialog.show();
		mUpgradeNotifyDialog.setContentView(serviceView);

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Adds a 10 dp margin on each side, converted to pixels for this screen's density.
		layout.setMargins(FeatureFunction.dip2px(mContext, 10), 0,
				FeatureFunction.dip2px(mContext, 10), 0);
		serviceView.setLayoutParams(layout);
	}

}
