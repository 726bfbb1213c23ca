/*
 * Lists stored notifications and marks every one read, both when the screen opens and when a
 * refresh broadcast arrives, then broadcasts so other screens can update their counts. At start it
 * sends its own destroy action before registering its receiver, so an instance that is already
 * open finishes. Tapping a type-3 entry can open a yes/no sheet whose reply is sent on a worker
 * thread, and opens a map at that entry's coordinates. Long-pressing offers to delete the entry.
 * Worker results reach mHandler, which updates the row state, toggles the progress dialog and
 * shows toasts.
 */
package com.valtebex.yfhybus;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.adapter.NotifyAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.service.PushService;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类概述和功能说明
 * 通知列表界面
 */
public class NotifyActivity extends BaseActivity implements
		android.view.View.OnClickListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {
	private ListView mListView;
	private NotifyAdapter mAdapter;
	/**
	 * Set by the reply thread to the reply type (1 for yes, 2 for no) just before OPERATE_SUCCESS
	 * is posted; updateMsgState reads it to pick agree or refused. While it is 0, msgState is left
	 * unchanged.
	 */
	private int notifyType = 0;
	/**
	 * Backs the adapter. It is replaced on refresh and shrunk on delete, and positions from the
	 * list callbacks index straight into it.
	 */
	private List<NotifyVo> mNotifyList;
	public static final String ACTION_REFRESH_SESSION = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SESSION";
	public static final String NOTIFY_DESTROY_ACTION = "com.valtebex.yfhybus_notify_destory_action";
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Reloads every notification from the database, marks each read, writes it back,
				// and then sends the same two count-refresh broadcasts as initComponent.
				if (action.equals(ACTION_REFRESH_SESSION)) {

					SQLiteDatabase db = DBHelper.getInstance(mContext)
							.getReadableDatabase();
					NotifyTable mNotifyTable = new NotifyTable(db);
					mNotifyList = mNotifyTable.query();
					if (mNotifyList != null) {

						for (int i = 0; i < mNotifyList.size(); i++) {
							mNotifyList.get(i).setReadState(NotifyVo.STATE_HAVE_READ);
							mNotifyTable.update(mNotifyList.get(i));
						}
						Intent intentNotify = new Intent(
								"com.valtebex.yfhybus.intent.action.ACTION_REFRESH_NOTIFY");
						sendBroadcast(intentNotify);
						Intent intentSession = new Intent(
								"com.valtebex.yfhybusshoper.intent.action.ACTION_UPDATE_SESSION_COUNT");
						sendBroadcast(intentSession);
					} else {
						mNotifyList = new ArrayList<NotifyVo>();
					}
					// query returns a new list object, so the adapter is given that object before
					// it is told to redraw.
					mAdapter.setData(mNotifyList);
					mAdapter.notifyDataSetChanged();
				} else if (action.equals(NOTIFY_DESTROY_ACTION)) {
					// Finishes this screen when a newer instance announces itself from its
					// onCreate.
					finish();
				}
			}
		}

	};
	public static final int OPERATE_SUCCESS = 214;
	/**
	 * Keeps onDestroy from unregistering a receiver that was never registered; it is set only
	 * after registerReceiver returns.
	 */
	private boolean mIsRegisterReceiver = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPERATE_SUCCESS:
				// Hides the dialog, then sets the replied notification's stored state from
				// notifyType and shows the success toast.
				hideProgressDialog();
				NotifyVo notifyVo = (NotifyVo) msg.obj;
				updateMsgState(notifyVo);
				Toast.makeText(mContext,
						mContext.getString(R.string.operate_success),
						Toast.LENGTH_SHORT).show();
				break;
			// Shows the progress dialog with the text carried in obj.
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			case 11113:
				hideProgressDialog();
				mAdapter.notifyDataSetChanged();
				break;

			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;

			// Shows the text in obj, or the generic timeout string when obj is null or empty.
			case 11307:
				hideProgressDialog();
				String msgString = (String) msg.obj;
				if (msgString == null || msgString.equals("")) {
					msgString = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, msgString, Toast.LENGTH_LONG).show();
				break;

			// Shows the text in obj only when it is non-empty; otherwise the dialog just closes
			// silently.
			case 11818:
				hideProgressDialog();
				String promString = (String) msg.obj;
				if (promString != null && !promString.equals("")) {
					Toast.makeText(mContext, promString, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_page);
		mContext = this;
		// Sent before this instance registers for the same action, so it is aimed at an instance
		// that is already open.
		Intent intent_exit = new Intent(NOTIFY_DESTROY_ACTION);
		sendBroadcast(intent_exit);
		registerFinishReceiver();

		// 注册广播接收器，接收重置session
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(ACTION_REFRESH_SESSION);
		localIntentFilter.addAction(NOTIFY_DESTROY_ACTION);
		registerReceiver(mReceiver, localIntentFilter);
		mIsRegisterReceiver = true;
		initComponent();
	}
	
	private void initComponent() {
		
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.notification));
		mLeftBtn.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.notify_list);
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Cancels the status-bar notification posted under PushService.NOTIFICATION_ID, since the
		// list is now being viewed.
		clearNotification();
		
		// A writable handle is needed because every row is updated to read just below.
		SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase();
		NotifyTable mNotifyTable = new NotifyTable(db);
		mNotifyList = mNotifyTable.query();
		if (mNotifyList != null) {
			// Every row is marked read and saved, then two broadcasts let other components refresh
			// their unread counts. When the query returns null, neither broadcast is sent.
			for (int i = 0; i < mNotifyList.size(); i++) {
				mNotifyList.get(i).setReadState(NotifyVo.STATE_HAVE_READ);
				mNotifyTable.update(mNotifyList.get(i));
			}
			Intent intentNotify = new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_NOTIFY");
			sendBroadcast(intentNotify);
			Intent intentSession = new Intent("com.valtebex.yfhybusshoper.intent.action.ACTION_UPDATE_SESSION_COUNT");
			sendBroadcast(intentSession);
		} else {
			mNotifyList = new ArrayList<NotifyVo>();
		}
		mAdapter = new NotifyAdapter(mContext, mNotifyList);
		mListView.setAdapter(mAdapter);
	}
	
	private void clearNotification() {
        NotificationManager nm = (NotificationManager) 
        			mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
       		nm.cancel(PushService.NOTIFICATION_ID);
        }
    }

	@Override
	protected void onDestroy() {
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		if (mAdapter != null && mAdapter.getImageBuffer() != null) {
			for (int i = 0; i < mNotifyList.size(); i++) {
			}
			// Bitmaps are freed only when the adapter was built and actually holds an image
			// buffer.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}

	/**
	 * Writes the reply result into the notification's msgState and saves it. Because the NotifyVo
	 * is the same object held in mNotifyList, the row redraws with its new state.
	 */
	private void updateMsgState(NotifyVo notifyVo) {
		SQLiteDatabase db = DBHelper.getInstance(mContext)
				.getWritableDatabase();
		NotifyTable mNotifyTable = new NotifyTable(db);
		if (notifyType == 1) {
			notifyVo.msgState = NotifyVo.STATE_AGREE;
		} else if (notifyType == 2) {
			notifyVo.msgState = NotifyVo.STATE_REFUSED;
		}
		mNotifyTable.update(notifyVo);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		showPromptDialog(mContext, position);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only type-3 entries with non-null content react to a tap; all other rows ignore it.
		if (mNotifyList.get(position).getContent() != null
				&& mNotifyList.get(position).getType() == 3) {
			// A help request from someone nearby waits for a yes or no; the sheet stays under the map.
			if (mNotifyList.get(position).getMsgState() == NotifyVo.STATE_NO_OPERATE) {
				// The sheet appears only for entries still in the no-operation state, while the
				// map below opens either way.
				showMoreDialog(mContext, mNotifyList.get(position), view);
			}

			// A latitude of exactly 0.0 counts as missing coordinates: for example, lat 0.0 shows
			// the error toast and opens no map.
			if (mNotifyList.get(position).lat.doubleValue() != 0.0) {
				Intent i = new Intent(mContext, LocationActivity.class);
				i.putExtra("lat", mNotifyList.get(position).lat);
				i.putExtra("lng", mNotifyList.get(position).lng);
				i.putExtra("show", true);
				startActivity(i);
			} else {
				Toast.makeText(mContext, "经纬度错误，不能查看地图", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 显示更多
	 */
	private void showMoreDialog(Context context, final NotifyVo notify,
			final View view) {
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.choose_picture_dialog, null);
		// An oversized minimum width makes the inflated sheet stretch across the dialog window.
		layout.setMinimumWidth(10000);
		// Reuses the picture-chooser layout; its camera and gallery buttons are relabeled as yes
		// and no.
		Button yesBtn = (Button) layout.findViewById(R.id.camera);
		Button noBtn = (Button) layout.findViewById(R.id.gallery);
		Button cancelBtn = (Button) layout
				.findViewById(R.id.cancelbtn);
		yesBtn.setText(mContext.getString(R.string.yes));
		noBtn.setText(mContext.getString(R.string.no));
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setTextColor(Color.RED);

		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Yes sends reply type 1 and no sends type 2, the same values updateMsgState maps
				// to agree and refused.
				messageReply(notify, 1, view);
			}
		});

		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				messageReply(notify, 2, view);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window
				.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// The dialog is anchored to the bottom edge, so it appears as a bottom sheet.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();
	}

	/**
	 * Posts the progress message first, then on a worker thread checks the network and sends the
	 * reply for notify.messageId. Success posts OPERATE_SUCCESS with the notification, a server
	 * refusal posts 11818 with errorMsg or the operate_failed text, a BusException posts 11307
	 * with the timeout text, and no network posts 11306.
	 */
	private void messageReply(final NotifyVo notify, final int type,
			final View view) {
		Message msg = new Message();
		msg.what = 11112;
		msg.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(msg);
		new Thread() {
			@Override
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					try {
						AppState state = BusCommon.getFimilarInfo()
								.messageReply(notify.messageId, type);
						if (state != null && state.code == 0) {
							// Assigned before the success message is sent, so the handler sees
							// this reply's type when it runs updateMsgState.
							notifyType = type;
							Message msg = new Message();
							msg.what = OPERATE_SUCCESS;
							msg.obj = notify;
							mHandler.sendMessage(msg);
						} else {
							Message errorMessage = new Message();
							if (state != null
									&& !TextUtils.isEmpty(state.errorMsg)) {
								errorMessage.obj = state.errorMsg;
							} else {
								errorMessage.obj = mContext
										.getString(R.string.operate_failed);
							}
							errorMessage.what = 11818;
							mHandler.sendMessage(errorMessage);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message timeoutMessage = new Message();
						timeoutMessage.what = 11307;
						timeoutMessage
								.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(timeoutMessage);
					}
				} else {
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();
	}

	/**
	 * 删除通知的提示框
	 */
	private void showPromptDialog(Context context, final int pos) {
		// Shows a bottom sheet with delete and cancel for the entry at pos, which is captured when
		// the long press happens.
		final Dialog dlg = new Dialog(mContext, R.style.MMThem_DataSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.message_delete_dialog, null);
		layout.setMinimumWidth(10000);
		Button deleteBtn = (Button) layout
				.findViewById(R.id.deletebtn);
		deleteBtn.setTextColor(Color.RED);
		Button cancelBtn = (Button) layout
				.findViewById(R.id.cancelbtn);

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				SQLiteDatabase dbDatabase = DBHelper.getInstance(mContext)
						.getWritableDatabase();
				NotifyTable mNotifyTable = new NotifyTable(dbDatabase);
				// The database row is deleted using the object still at pos, before that entry is
				// removed from the list, and the adapter then redraws the shortened list.
				mNotifyTable.delete(mNotifyList.get(pos));
				mNotifyList.remove(pos);
				mAdapter.notifyDataSetChanged();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window
				.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();
	}
}
