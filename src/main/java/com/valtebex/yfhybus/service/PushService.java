/*
 * Runs background work once started: onStart launches a polling thread and a location client,
 * guarded by a flag so repeat starts add nothing. Every 5 seconds, when the network is up, the
 * thread fetches messages and, for each, stores it, broadcasts refresh intents and may post a
 * notification. Each location fix updates the shared current coordinates and the saved city,
 * latitude and longitude. When a saved reminder site comes within 200 of a fix, it wakes the
 * device, clears the reminder and raises a dialog with a looping alarm and vibration that its
 * button stops.
 */
package com.valtebex.yfhybus.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.MKSearch;
import com.valtebex.yfhybus.DB.BeaconTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.DB.NotifyTable;
import com.valtebex.yfhybus.MainActivity;
import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.StringsApp;
import com.valtebex.yfhybus.entity.BusSite;
import com.valtebex.yfhybus.entity.NotifyList;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {

	public static final String EXTRAS_NOTIFY_CHAT_MESSAGE = "extras_message";
	public static final int NOTIFICATION_ID = 10024;
	// 消息未读数
	private static int mLastMsgCount = -1;

	private Vibrator vibrator;
	// 轮训时间
	private long mCheckTime = 5000;

	private int mNotifyPrivate = 0;
	private int mNotifySystem = 1;
	/**
	 * Set on the first onStart and cleared in onDestroy. The polling loop tests it before each
	 * pass, and onStart skips setup while it is set, so one thread and one location client run at
	 * a time.
	 */
	private boolean mThreadFlag;
	private StringsApp mApp;
	
	private Context mContext;

	private TimerTask mTimerTask;

	private Timer mLocalTimer;

	private MKSearch mSearch;
	
	public LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	
	boolean notify = false;
	protected int mWidth = 0;
	
	private TimerTask mSearchTimerTask;
	
	private Timer mSearchTimer;
	
	private Timer mUpdateTimer;
	
	private TimerTask mUpdateTimerTask;
	
	public static final int MSG_LOCATION_ERROR = 21;
	
	/**
	 * Replaced by a fresh player, after release, each time the arrival alarm fires; the OK button
	 * stops whichever one is current.
	 */
	MediaPlayer mMediaPlayer = new MediaPlayer();
	
	protected AlertDialog mDialog;
	
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		
		tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	}

	@Override
	public void onDestroy() {
		// The polling thread checks this only at the top of its loop, so it ends after its current
		// sleep and request finish.
		mThreadFlag = false;
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		mLocClient = null;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart runs on every startService call; while the flag is set, later calls change
		// nothing.
		if (!mThreadFlag) {
			mThreadFlag = true;
			doJob();
			getLocation();
		}
	}

	/**
	 * 轮询服务器获取新消息
	 */
	public void doJob() {
		new Thread() {
			@Override
			public void run() {
				while (mThreadFlag) {
					try {
						// Sleeping comes first, so the first request goes out 5000 ms after start,
						// then one per 5000 ms plus the request time.
						Thread.sleep(mCheckTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (BusCommon.verifyNetwork(mContext)) {
							NotifyList notifyList = BusCommon.getFimilarInfo()
									.getMessageList();
							if (notifyList != null) {
								// Only a successful reply (code 0) with at least one message is
								// saved; null, failed or empty replies are dropped and the next
								// pass asks again.
								if (notifyList.mState != null
										&& notifyList.mState.code == 0
										&& notifyList.mNotifyList != null
										&& notifyList.mNotifyList.size() != 0) {
									saveMsg(notifyList.mNotifyList);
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
	 * 保存新消息到数据库，发送刷新广播并弹出通知
	 */
	protected void saveMsg(List<NotifyVo> mNotifyList) {
		// Each message gets its own insert, three broadcasts and a notification. Three messages
		// give three notifications, each replacing the last under NOTIFICATION_ID.
		for (int i = 0; i < mNotifyList.size(); i++) {
			SQLiteDatabase db = DBHelper.getInstance(mContext).getWritableDatabase();

			NotifyTable table = new NotifyTable(db);
			NotifyVo notify = mNotifyList.get(i);
			// 通知插入数据库
			table.insert(notify);

			sendBroadcast(new Intent("com.valtebex.yfhybusshoper.intent.action.ACTION_UPDATE_SESSION_COUNT"));
			// 通知刷新列表
			Intent refreshIntent = new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SESSION");
			mContext.sendBroadcast(refreshIntent);

			Intent intent = new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_NOTIFY");
			// The ext extra is attached only to type 0 messages with a non-empty ext; other
			// messages send the refresh with no extra.
			if (notify.type == 0) {
				if (!TextUtils.isEmpty(notify.ext)) {
					intent.putExtra("ext", notify.ext);
				}
			}
			mContext.sendBroadcast(intent);
			notifyByMainAct(mNotifyList.get(i));
		}
		
	}

	private void notifyByMainAct(NotifyVo notifyVo) {
		String content = notifyVo.getContent();
		
		try {
			ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
			// If reading the top task throws, for example on an empty task list, the error is
			// logged and the notification is still posted.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			// The notification is skipped only when the front activity is NotifyActivity in that
			// activity's own package and the app is in the foreground.
			if (cn.getClassName().equals(cn.getPackageName() + ".NotifyActivity") && FeatureFunction.isAppOnForeground(mContext)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Notification notification;
		notification = new Notification();
		notification.icon = R.drawable.logo6;// 通知的ico
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;// 设置呼吸灯的效果等等
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 设置例如设置自动删除
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;// 设置呼吸灯的效果
		notification.when = System.currentTimeMillis();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notify", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each notification.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.you_have)+mContext.getString(R.string.new_message), content, contentIntent);
		// One fixed id, so each new message replaces the previous notification rather than adding
		// another.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void getLocation() {
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		
		LocationClientOption option = new LocationClientOption();
		
		option.setOpenGps(true);// 打开gps
		option.setLocationMode(tempMode); // 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setScanSpan(5000); // 设置发起定位请求的间隔时长为5000ms
		option
				.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	/**
	 * 定位SDK监听函数

	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored: nothing is updated or saved.
			if (location != null) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				
				BusCommon.setCurrentLat(lat);
				BusCommon.setCurrentLng(lng);
				
				String siteID = BusCommon.getPreSiteId();
				BusSite mBusSite = null;
				// An empty reminder site id means no reminder is set, so there is no database
				// lookup and no distance check.
				if(!TextUtils.isEmpty(siteID)){
					SQLiteDatabase dbDatabase = DBHelper.getInstance(mContext).getReadableDatabase();
					BeaconTable beaconTable = new BeaconTable(dbDatabase);
					mBusSite = beaconTable.query(siteID);
				}
				//提醒站点距离计算
				if(mBusSite!=null){
					// A zero latitude or longitude counts as missing. The toast is shown on every
					// such fix, and the early return also skips saving city and coordinates below.
					if(mBusSite.beaconLat==0 || mBusSite.beaconLng==0){
						Toast.makeText(mContext, "提醒站点经纬度信息缺失,到站提醒功能失效", Toast.LENGTH_LONG).show();
						return;
					}else{
						// Example: a fix at distance 150 from the site passes the check and fires
						// the alarm; at 250 nothing happens until a later fix comes closer.
						double distance = FeatureFunction.getDistance(lat, lng, mBusSite.beaconLat, mBusSite.beaconLng);
						if(distance<=200){
							FeatureFunction.wakeUpAndUnlock(mContext);
							showNotifyDialog();
							// Clearing the site id makes later fixes skip the lookup, so the alarm
							// fires once per reminder.
							BusCommon.setPreSiteId("");
							BusCommon.setStationNotify("");
							//开始播放声音
							try {
								Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						        // A new player per alarm, the previous one released first. It loops on
						        // the alarm stream until OK is pressed.
						        if (mMediaPlayer != null) {
						        	mMediaPlayer.release();
						        }
						        mMediaPlayer = new MediaPlayer();
						        mMediaPlayer.setDataSource(mContext, alert);
						        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						        mMediaPlayer.setLooping(true);
						        mMediaPlayer.prepare();
						        mMediaPlayer.start();
						        
						        vibrator = (Vibrator)mContext.getSystemService(Service.VIBRATOR_SERVICE);
						        long[] pattern = {800, 150, 400, 130}; // OFF/ON/OFF/ON...
						        // Repeat index 2: the first run waits 800 ms, buzzes 150, waits
						        // 400 and buzzes 130, then loops from index 2, 400 off and 130 on,
						        // until cancel().
						        vibrator.vibrate(pattern, 2);
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					}
				}
				
				// 更新城市信息,没拿到城市信息不更新
				String city = location.getCity();
				SharedPreferences preferences = mContext.getSharedPreferences("location_shared", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// City is saved, committed and broadcast only when the fix carries one; latitude
				// and longitude are written and committed on every non-null fix.
				if (!TextUtils.isEmpty(city)) {
					BusCommon.setCurrentAddr(city);
					editor.putString("city", city);
					editor.commit();
					mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_CITY"));
				}
				editor.putString("lat", String.valueOf(lat));
				editor.putString("lng", String.valueOf(lng));
				editor.commit();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
	
	private void showNotifyDialog() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View serviceView = mInflater.inflate(R.layout.client_dialog, null);
		
		TextView mTitle = (TextView) serviceView.findViewById(R.id.title);
		mTitle.setText("艾公交提醒你：");
		
		TextView mContent = (TextView) serviceView.findViewById(R.id.updatelog);
		mContent.setText("还有一站即将到达，请留意");
		
		Button okBtn = (Button) serviceView.findViewById(R.id.okbtn);
		okBtn.setText("我知道了");
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying()) {
							// Stopping the looping player and cancelling the vibration ends the
							// alarm; an exception here is logged and the dialog is still
							// dismissed.
							mMediaPlayer.stop();
						}
						if (vibrator!=null) {
							vibrator.cancel();
							vibrator = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});

		Button cancelBtn = (Button) serviceView.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		// Cancel is hidden, leaving OK as the only way to close the dialog, which is also made
		// non-cancelable below.
		cancelBtn.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mDialog = builder.create();
		// A system alert window type lets a dialog be shown from a Service context, which has no
		// activity window.
		mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
		mDialog.setCancelable(false);
		// The custom view is set after show(), since AlertDialog installs its own layout when
		// first shown and would replace a view set earlier.
		mDialog.setContentView(serviceView);
		
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(FeatureFunction.dip2px(mContext, 20), 0, FeatureFunction.dip2px(mContext, 20), 0);
		
		serviceView.setLayoutParams(params);
	}
}
