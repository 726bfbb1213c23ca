/*
 * Shows the live status of one bus line. Its stops come from the local SQLite tables, the header
 * holds route, times and fare, and up to three buses show their distance in stops and metres. The
 * intent extras "busLineNear" and "refreshType" choose the line and whether fetches are anchored
 * to one stop. getList does the network work on background threads, then posts results and
 * numbered messages to mHandler. The handler's cases show and hide the progress dialog, end the
 * pull-to-refresh, show toasts and update the adapter and header on the main thread.
 * mBusLineNearList is shared by the adapter, the header and the fetch code, and fetch threads
 * change it only through runnables posted to mHandler.
 */
package com.valtebex.yfhybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.BusSiteTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.adapter.TimelineAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusLineNearList;
import com.valtebex.yfhybus.entity.BusLineSite;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 实时公交
 */
public class BusDetailActivity extends BaseActivity implements MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String ACTION_LOCATE_BUS_LIST = "com.valtebex.yfhybus.intent.action.ACTION_LOCATE_BUS_LIST"; //跳转到选定行
	/**
	 * Received when a get-off reminder may have changed; the receiver then re-reads
	 * BusCommon.getStationNotify() and swaps the notify icon.
	 */
	public static final String ACTION_REFRESH_OFF_BUS = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_OFF_BUS";
	/**
	 * Favorite result codes share mHandler's what-space with the literal 11xxx codes, so they must
	 * stay distinct from them.
	 */
	private static final int ADD_FAVORITE_SUCCESS = 543113;
	public static final int CANCEL_FAVORITE_SUCCESS = 543114;
	private static final int CATEGORY_REQUEST = 161712;
	
	/**
	 * Set when message 11117 starts a 502 fetch and cleared by 11118; a second STATE_LOADING while
	 * it is set only completes the refresh and starts no second fetch.
	 */
	private boolean mIsRefreshing = false; // 是否正在刷新
	/**
	 * While true, scrolling to the bottom sends no load-more message.
	 */
	private boolean mNoMore = false;
	private int mPosition = -1;
	public String mUid = "";
	/**
	 * onActivityResult compares a returned category id with this value and refreshes only when
	 * they differ.
	 */
	public String categoryid = "0";// 分类类别，0为全部
	/**
	 * Lets onDestroy unregister only after registerReceiver has run in onCreate.
	 */
	private boolean mIsRegisterReceiver = false;
	private MyPullToRefreshListView mContainer; // 下拉刷新控件类对象
	private ListView mListView; // 站点列表
	private TimelineAdapter mAdapter;
	private LinearLayout mFootView;
	
	/**
	 * Latest getBusDetail response, written from the fetch thread; updateListView makes the list
	 * visible only once it is non-null.
	 */
	private BusLineNearList mBusLineNear;
	/**
	 * Stops of the shown direction, read from BusSiteTable; change_dir clears and refills this
	 * list object in place, then notifies the adapter.
	 */
	private List<BusLineSite> mBusSiteList = new ArrayList<BusLineSite>(); // 线路站点列表
	/**
	 * "1" for add and "2" for remove; onClick sets it, and the addFavorite worker reads it to
	 * choose the success code and the failure text.
	 */
	private String favortype = ""; // 收藏类型
	private BusLine mBusLine;//当前的公交信息
	/**
	 * lineId and lineName are copied from mBusLine in setUIValue and passed to queryOppositeLine
	 * to find the other direction.
	 */
	private String lineId = "";
	private String lineName = "";
	private String cityid = "";//城市id
	/**
	 * 1 anchors fetches at busLineNear.nowsiteID, which is set by tapping a stop; 0 fetches the
	 * whole line with an empty site id. A direction change resets it to 0.
	 */
	private int mRefreshType = 0;//是否为定点刷新
	/**
	 * Comes from the "busLineNear" intent extra and is dereferenced without a check. It carries
	 * the line id, the favorite flag and the reference stop used by fetches and the ride screen.
	 */
	private BusLineNear busLineNear;//定点刷新的那一站对象
	
	/**
	 * Buses of the latest response, passed to the adapter; the header shows the first three.
	 */
	private List<BusLineNear> mBusLineNearList = new ArrayList<BusLineNear>();
	
	//顶部的布局数据
	private TextView mStartEndSite;//始末站点名字
	private TextView mStartEndTime;//首末班时间及票价
	private TextView mFirstBus;//第一辆公交的位置信息
	private TextView mSecondBus;//第二辆公交的位置信息
	private TextView mThirdBus;//第三辆公交的位置信息
	private TextView mChangeDirBtn;//换方向
	private TextView mCollectBtn;//收藏
	private TextView mNotifyBtn;//保存下车提醒
	private TextView mPresentSite;//当前站点
	private LinearLayout mRefreshLayout;//刷新
	private ImageView mBusRefreshBtn;
	private TextView mRefreshViewLastUpdated;
	private View mHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bus_detail_layout);
		mContext = this;
		// initComponent assigns mContainer and the header views, so it must run before the
		// receiver can fire and before clickrefresh.
		initComponent();
		
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOCATE_BUS_LIST);
		filter.addAction(ACTION_REFRESH_OFF_BUS);
		registerReceiver(mReceiver, filter);
		mIsRegisterReceiver = true;
		
		// The fetch itself starts in onChangeState, when the container reports STATE_LOADING.
		mContainer.clickrefresh();//首次启动时执行自动刷新
	}
	
	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		// With no "refreshType" extra the default 0 means whole-line fetches.
		mRefreshType = getIntent().getIntExtra("refreshType", 0);
		busLineNear = (BusLineNear)this.getIntent().getSerializableExtra("busLineNear");
		DBHelper dbHelper = DBHelper.getInstance(mContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		BusLineTable blt = new BusLineTable(db);
		// The line row and its forward-direction stops are looked up by the line id carried in
		// busLineNear.
		mBusLine = blt.query(busLineNear.lineID);
		BusSiteTable bst = new BusSiteTable(db);
		mBusSiteList = bst.queryOneLineForward(busLineNear.lineID);
		
		String name = "";
		if (!TextUtils.isEmpty(mBusLine.lineName)) {
			name = mBusLine.lineName;
		}
		// The title shows the line name, and the right button opens BusPayActivity.
		setRightText(R.drawable.back_btn, mContext.getString(R.string.ride), name);
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		mRightTextBtn.setText(mContext.getString(R.string.ride));

		// The header views must exist before updateListView, because updateListView ends in
		// setUIValue, which writes to them.
		initHeaderView();
		mRefreshViewLastUpdated = (TextView)findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		// 当滚动状态改变时
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Only the idle state matters: load-more is checked once scrolling stops,
						// not on every scroll frame.
						switch (scrollState) {
						// 完成拖拽
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// 判断是否滚动到底部
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								// 没有更多内容就直接返回
								if (mNoMore) {
									return;
								}
								
								// Message 11105 carries the footer, so the handler can show its
								// progress bar before calling getList(503).
								if (mFootView != null) {//有底部栏时加载更多
									Message msg = new Message();
									msg.what = 11105;
									msg.obj = mFootView;
									mHandler.sendMessage(msg);
								}
							}
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
		
		// Builds the adapter from the database stops at once, so stops appear before any bus data
		// arrives.
		updateListView();
	}

	/**
	 * Finds the header views and binds their clicks to onClick, then fills them through
	 * setUIValue.
	 */
	private void initHeaderView() {
		mStartEndSite = (TextView)findViewById(R.id.start_end_site);
		mStartEndTime = (TextView)findViewById(R.id.start_end_time);
		mFirstBus = (TextView)findViewById(R.id.first_bus);
		mSecondBus = (TextView)findViewById(R.id.secend_bus);
		mThirdBus = (TextView)findViewById(R.id.three_bus);
		mChangeDirBtn = (TextView)findViewById(R.id.change_dir);
		mCollectBtn = (TextView)findViewById(R.id.collection);
		mNotifyBtn = (TextView)findViewById(R.id.notify);
		//绑定事件
		mChangeDirBtn.setOnClickListener(this);
		mCollectBtn.setOnClickListener(this);
		mNotifyBtn.setOnClickListener(this);
		mRefreshLayout = (LinearLayout)findViewById(R.id.refresh_layout);
		mRefreshLayout.setOnClickListener(this);	
		setUIValue();
	}
	
	/**
	 * 设置ui数据
	 */
	private void setUIValue() {
		// Rebuilds the header from mBusLine, the favorite flag, the reminder state and
		// mBusLineNearList; it runs after every refresh.
		if (mBusLine != null) {
			lineId = mBusLine.lineID;
			lineName = mBusLine.lineName;
			if (!TextUtils.isEmpty(mBusLine.startSiteName)) {
				mStartEndSite.setText(mBusLine.startSiteName+ "→" + mBusLine.overSiteName);
			}
			// Each part is added only if present. startTime "06:00", overTime "22:00" and
			// lineMoney "2" give the first-bus label plus 06:00, a space, the last-bus label plus
			// 22:00, a space, then the price label plus 2 and the yuan label.
			String time = "";
			if (!TextUtils.isEmpty(mBusLine.startTime)) {
				time += mContext.getString(R.string.first_bus) + mBusLine.startTime;
			}
			if (!TextUtils.isEmpty(mBusLine.overTime)) {
				time += " " + mContext.getString(R.string.end_bus) + mBusLine.overTime;
			}
			if (!TextUtils.isEmpty(mBusLine.lineMoney)) {
				time += " " + mContext.getString(R.string.price) + mBusLine.lineMoney + mContext.getString(R.string.yuan);
			}
			mStartEndTime.setText(time);
		}
		
		//下车提醒的图标
		if (!TextUtils.isEmpty(BusCommon.getStationNotify())) {
			mNotifyBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.get_off_d), null, null);
		} else {
			mNotifyBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.get_off_n), null, null);
		}
		
		//收藏的图标
		if (busLineNear.isFavorite.equals("1")) {
			mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.line_collection_d), null, null);
		} else {
			mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.line_collection_n), null, null);
		}
		// Slots with no bus get "waiting to depart" here; the loop below writes only the slots
		// that have an entry.
		if (mBusLineNearList == null || mBusLineNearList.size() == 0) {
			mFirstBus.setText("等待发车");
			mSecondBus.setText("等待发车");
			mThirdBus.setText("等待发车");
		} else if (mBusLineNearList.size() == 1) {
			mSecondBus.setText("等待发车");
			mThirdBus.setText("等待发车");
		} else if (mBusLineNearList.size() == 2) {
			mThirdBus.setText("等待发车");
		}
		
		// For each bus, now is the siteOrder of the stop whose name equals nowsiteName, and pre is
		// the siteOrder of the stop whose beaconID equals prevSiteID. If a stop matches more than
		// once, the last match wins, and no match leaves the value 0. siteOrder must parse as an
		// integer.
		for (int i =0 ; i < mBusLineNearList.size(); i ++) {
			if (mBusLineNearList.get(i) != null) {
				int pre = 0;
				int now = 0;
				for (int j =0; j < mBusSiteList.size(); j ++) {
					//当前的
					if (mBusLineNearList.get(i).nowsiteName.equals(mBusSiteList.get(j).siteName)) {
						now = Integer.parseInt(mBusSiteList.get(j).siteOrder);
					}
					//上一站的
					if (mBusLineNearList.get(i).prevSiteID.equals(mBusSiteList.get(j).beaconID)) {
						pre = Integer.parseInt(mBusSiteList.get(j).siteOrder);
					}
				}
				// With now at order 12 and pre at order 9 this gives "3", so the label reads "3站"
				// followed by the distance text.
				String siteCount = String.valueOf(now - pre);//离当前站点的站数等于现在站点-上一站点
				String distance = FeatureFunction.getBusDistance(mBusLineNearList.get(i).distance); 
				String busState = siteCount + "站" + distance;
				// Near values replace the count: isequally 0 within 200 shows "arriving soon", and
				// isequally 1 within 100 shows "at the stop".
				if (mBusLineNearList.get(i).isequally == 0 && mBusLineNearList.get(i).distance <= 200) {
					busState = "即将到站";
				} 
				if (mBusLineNearList.get(i).isequally == 1 && mBusLineNearList.get(i).distance <= 100) {
					busState = "已到站台";
				}
				// Buses beyond the third are computed but not shown.
				if (i == 0) {
					mFirstBus.setText(busState);
				} else if (i == 1) {
					mSecondBus.setText(busState);
				} else if (i == 2) {
					mThirdBus.setText(busState);
				}
			} else {
				if (i == 0) {
					mFirstBus.setText("等待发车");
				} else if (i == 1) {
					mSecondBus.setText("等待发车");
				} else if (i == 2) {
					mThirdBus.setText("等待发车");
				}
				
			}
		}
		
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime()); 
		switch (state) {
		// The timestamp label is updated on every state change.
		case MyPullToRefreshListView.STATE_LOADING://正在刷新
			// Goes through the handler so that case 11117 can apply the mIsRefreshing guard before
			// getList(502).
			mHandler.sendEmptyMessage(11117);
			break;
		}
	}

	protected void updateListView() {
		// The list becomes visible only after a response has been received.
		if (mBusLineNear != null && mBusLineNearList != null) {
			mListView.setVisibility(View.VISIBLE);
		}
		
		if (mBusSiteList != null) {
			// A new adapter is built over the current lists on each call, which happens at start
			// and on each 11118.
			mAdapter = new TimelineAdapter(mContext, mBusSiteList, mBusLineNearList, busLineNear);
		}
		mListView.setAdapter(mAdapter);
		setUIValue();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Shows the dialog first; the 501 fetch always ends with 11113, which hides it.
		case R.id.refresh_layout://刷新布局
			Message message = new Message();
			message.obj = mContext.getString(R.string.add_more_loading);
			message.what = 11112;
			mHandler.sendMessage(message);
			getList(501);
			break;
		// mBusLine.cityID is read before mBusLine is replaced. lineId and lineName then move to
		// the new direction, so the next tap switches back. mRefreshType is reset so the fetch is
		// not anchored to a stop of the old direction.
		case R.id.change_dir://换方向
			DBHelper dbHelper = DBHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			BusLineTable blt = new BusLineTable(db);
			mBusLine = blt.queryOppositeLine(lineId, lineName, mBusLine.cityID);
			BusSiteTable bst = new BusSiteTable(db);
			mBusSiteList.clear();
			mBusSiteList.addAll(bst.queryOneLineForward(mBusLine.lineID));
			mAdapter.notifyDataSetChanged();
			lineId = mBusLine.lineID;
			lineName = mBusLine.lineName;
			mRefreshType = 0;
			mContainer.clickrefresh();
			break;
		case R.id.notify://下车提醒
			Intent saveOffIntent = new Intent(mContext, SaveOffStationActivity.class);
			saveOffIntent.putExtra("busSiteList", (Serializable)mBusSiteList);
			saveOffIntent.putExtra("busLine", mBusLine);
			startActivity(saveOffIntent);
			break;
		case R.id.collection://收藏线路
			// "0" adds and anything else removes; the flag and icon change only when the handler
			// gets a success code.
			if (busLineNear.isFavorite.equals("0")) {
				favortype = "1";
				addFavorite("1");
			} else {
				favortype = "2";
				addFavorite("2");
			}
			break;
		case R.id.left_btn:
			finish();
			break;
		// The ride screen gets the line plus the current reference stop's name and id.
		case R.id.right_text_btn://乘坐公交
			Intent busPayIntent = new Intent(mContext, BusPayActivity.class);
			busPayIntent.putExtra("busLine", mBusLine);
			busPayIntent.putExtra("nowStation", busLineNear.nowsiteName);
			busPayIntent.putExtra("nowSiteID", busLineNear.nowsiteID);
			startActivity(busPayIntent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver); // 销毁时解除广播捕获
		}
		System.gc();// 提醒系统回收内存
	}
	
	/**
	 * 获取实时公交信息
	 * @param loadType 501定位刷新，502下拉刷新，503加载更多
	 */
	private void getList(final int loadType) {
		// The outer thread checks the network; only when it is reachable does a second thread call
		// getBusDetail.
		new Thread() {
			public void run() {
				boolean verifyResult = BusCommon.verifyNetwork(mContext);
				if (verifyResult) {
					new Thread() {
						public void run() {
							try {
								switch (loadType) {
								default:
									// Anchored mode sends the tapped stop's beacon id, and
									// whole-line mode sends an empty string.
									if (mRefreshType == 1) {
										mBusLineNear = BusCommon.getFimilarInfo().getBusDetail(mBusLine.lineID, busLineNear.nowsiteID);//获得附近的公交
									} else {
										mBusLineNear = BusCommon.getFimilarInfo().getBusDetail(mBusLine.lineID, "");//获得附近的公交
									}
									// Data is applied only when the response state code is 0; any
									// other response clears the buses and reports the error.
									if (mBusLineNear != null) {
										if (mBusLineNear.mState != null && mBusLineNear.mState.code == 0) {
											// The adapter's list changes on the main thread, before
											// the finishing message below.
											final BusLineNearList busLineNearList = mBusLineNear;
											mHandler.post(new Runnable() {
												public void run() {
													//如果不是拉取下一页
													if(loadType != 503 && mBusLineNearList != null) {
														mBusLineNearList.clear();
													}

													if (busLineNearList.mBusLineNearList != null) {
														mBusLineNearList.addAll(busLineNearList.mBusLineNearList);
														// In whole-line mode the first bus's current stop
														// becomes the reference stop for later fixed-point
														// refreshes and for the ride screen; a stop the
														// user tapped stays.
														if (mRefreshType != 1 && !mBusLineNearList.isEmpty() && mBusLineNearList.get(0) != null) {
															busLineNear.nowsiteID = mBusLineNearList.get(0).nowsiteID;
														}
													}
												}
											});
										} else {
											mHandler.post(new Runnable() {
												public void run() {
													if (mBusLineNearList != null) {
														mBusLineNearList.clear();
													}
												}
											});
											// Uses the server's errorMsg if it is non-empty,
											// otherwise the generic load_error text.
											Message msg = new Message();
											msg.what = 11818;
											if (mBusLineNear.mState != null 
													&& mBusLineNear.mState.errorMsg != null 
													&& !mBusLineNear.mState.errorMsg.equals("")) {
												msg.obj = mBusLineNear.mState.errorMsg;
											} else {
												msg.obj = mContext.getString(R.string.load_error);
											}
											mHandler.sendMessage(msg);
										}
									} else {
										// A null response sends 11818 with no text, and the
										// handler falls back to load_error.
										mHandler.sendEmptyMessage(11818);
									}
									break;
								}
							} catch (BusException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							
							// The finishing message goes out after success, failure or timeout, so
							// the dialog (501 → 11113) or the pull indicator (502 → 11118) is
							// always released; 503 sends none.
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								break;
							case 502:
								mHandler.sendEmptyMessage(11118);
								break;
							default:
								break;
							}
						}
					}.start();
				} else {
					// With no network the same finishing messages are sent, followed by the
					// network-error toast.
					switch (loadType) {
					case 501:
						mHandler.sendEmptyMessage(11113);
						break;
					case 502:
						mHandler.sendEmptyMessage(11118);
						break;
					default:
						break;
					}
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CATEGORY_REQUEST:
			if(resultCode == RESULT_OK) {
				BaseEntity entity = (BaseEntity)data.getSerializableExtra("category");
				// If the same category comes back, nothing happens; a new one replaces categoryid
				// and refreshes.
				if(entity != null && !entity.id.equals(categoryid)) {
					categoryid = entity.id;
					mContainer.clickrefresh();
				}
			}
			break;
		}
	}
	
	/**
	 * 收藏 公交线路
	 * @param type 1收藏，2取消收藏
	 */
	private void addFavorite(final String type) {
		Message message = new Message();
		message.what = 11112;
		message.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(message);
		new Thread() {
			@Override
			public void run() {
				boolean verifyResult = BusCommon.verifyNetwork(mContext);
				if (verifyResult) {
					try {
						AppState state = BusCommon.getFimilarInfo().addFavorite(type, busLineNear.lineID);
						if (state != null && state.code == 0) {
							// Chooses the code by favortype rather than type; onClick sets both to
							// the same value.
							if (favortype.equals("1")) {
								mHandler.sendEmptyMessage(ADD_FAVORITE_SUCCESS);
							} else {
								mHandler.sendEmptyMessage(CANCEL_FAVORITE_SUCCESS);
							}
						} else {
							Message message = new Message();
							message.what = 11818;
							if (state != null 
									&& state.errorMsg != null 
									&& !state.errorMsg.equals("")) {
								message.obj = state.errorMsg;
							} else {
								// Without a server message, the fallback text depends on whether a
								// removal or an add failed.
								if (favortype.equals("2")) {
									message.obj = mContext.getString(R.string.cancel_favorite_failed);
								} else {
									message.obj = mContext.getString(R.string.add_favorite_failed);
								}
							}
							mHandler.sendMessage(message);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 11307;
						message.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(message);
					}
				} else {
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();
	}

	/**
	 * 广播接收
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_LOCATE_BUS_LIST)) {
				intent.getIntExtra("pos", 0);
			} else if (action.equals(ACTION_REFRESH_OFF_BUS)) {
				// Uses the same icon rule as setUIValue, so a reminder saved on another screen
				// shows here at once.
				if (!TextUtils.isEmpty(BusCommon.getStationNotify())) {
					mNotifyBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.get_off_d), null, null);
				} else {
					mNotifyBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.get_off_n), null, null);
				}
				
			}
		}
	};
	
	/**
	 * A Handler built without a Looper binds to the creating thread, here the main thread, so
	 * every case below can touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Ends a 501 fetch: hides the dialog and redraws the list and header from the refilled
			// mBusLineNearList.
			case 11113://更新公交信息
				hideProgressDialog();
				mAdapter.notifyDataSetChanged();
				setUIValue();
				break;
			case 11117://刷新时的初始化
				// A refresh is already running, so this request only closes the pull indicator.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					// 在后台线程中开始获取数据
					getList(502);
				}
				break;
			case 11118://刷新结束
				mIsRefreshing = false;
				mContainer.onRefreshComplete();// 通知显示刷新完毕
				// Ends a 502 fetch: rebuilds the adapter, which also re-runs setUIValue.
				updateListView();
				mAdapter.notifyDataSetChanged();
				setUIValue();
				break;
			case 11105: {//点击更多的时候
				//更新底部状态栏
				LinearLayout layout = (LinearLayout)msg.obj;
				ProgressBar pb = (ProgressBar)layout.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView moreView = (TextView)layout.findViewById(R.id.hometab_footer_text);
				moreView.setText(mContext.getString(R.string.add_more_loading));
				getList(503);
				break;
			}
			case 11106://加载更多结束
				if(mFootView != null) {
					ProgressBar pb = (ProgressBar)mFootView.findViewById(R.id.hometab_addmore_progressbar);
					pb.setVisibility(View.GONE);
					TextView moreView = (TextView)mFootView.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
				}
				if (mNoMore) {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11112://显示进度框
				showProgressDialog((String) msg.obj);
				break;
			// An empty or null text falls back to the load_error string.
			case 11818://加载失败
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_SHORT).show();
				}
				break;
			case 11306://网络错误
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			case 11307://超时
				hideProgressDialog();
				String message = (String) msg.obj;
				if (message == null || message.equals("")) {
					message = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				break;
			case ADD_FAVORITE_SUCCESS:
				hideProgressDialog();
				// The local flag flips so the next tap sends the opposite request; the broadcast
				// lets other screens reload their line lists.
				busLineNear.isFavorite = "1";
				mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.line_collection_d), null, null);
				Toast.makeText(mContext, mContext.getString(R.string.add_favorite_success), Toast.LENGTH_SHORT).show();
				mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
				break;
			case CANCEL_FAVORITE_SUCCESS:
				hideProgressDialog();
				busLineNear.isFavorite = "0";
				mCollectBtn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.line_collection_n), null, null);
				Toast.makeText(mContext, mContext.getString(R.string.cancel_favorite_success), Toast.LENGTH_SHORT).show();
				mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions past the last stop are ignored.
		if (position <= mBusSiteList.size()-1) {
			// The tapped stop becomes the anchor; mRefreshType 1 keeps later fetches, pull
			// refreshes included, anchored there until the direction changes, and the success
			// runnable then leaves nowsiteID alone.
			busLineNear.nowsiteID = mBusSiteList.get(position).beaconID;
			mRefreshType = 1;
			Message message = new Message();
			message.obj = mContext.getString(R.string.add_more_loading);
			message.what = 11112;
			mHandler.sendMessage(message);
			getList(501);
		}
	}

}
