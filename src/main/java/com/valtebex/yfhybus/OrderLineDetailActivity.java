/*
 * Shows the user's bus payment records as a paged pull-to-refresh list, and a tap on a record
 * opens its detail screen. Loads run on background threads that ask BusCommon for one page at a
 * time and report back only through mHandler messages, so every view change happens on the main
 * thread. mIsRefreshing lets just one refresh or load-more run at a time: the handler sets it when
 * a load starts, and LOAD_LIST_STATE_FINISH clears it. mBusPayRecord keeps the last good reply.
 * Its page info picks the next page number and sets mNoMore, which drives the footer text and
 * decides whether reaching the bottom loads more.
 */
package com.valtebex.yfhybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.BusPayRecordAdapter;
import com.valtebex.yfhybus.entity.BusPayRecord;
import com.valtebex.yfhybus.entity.BusPayRecordList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView.OnChangeStateListener;

import java.util.ArrayList;
import java.util.List;

public class OrderLineDetailActivity extends BaseActivity implements OnItemClickListener, OnChangeStateListener, OnClickListener {
	public static final String ACTION_REFRESH_FAVORITE_LIST = "com.valtebex.yfhybus.intent.action.action_refresh_favorite_list";
	public static final String ACTION_DELETE_COLLECTION_LIST = "com.valtebex.yfhybus.intent.action.action_delete_collection_list";  

	/* Handler消息类型 */
	private static final int ONSCROLL_LISTVIEW_BOTTOM = 11105;
	private static final int FOOTVIEW_UPDATE = 11106;
	private static final int SHOW_PROGRESSDIALOG = 11112;
	private static final int LOAD_LIST_STATE_UPDATE = 11113;
	private static final int LV_REFRESH_PREPARE = 11117;
	private static final int LOAD_LIST_STATE_FINISH = 11118;
	private static final int NETWORK_ERROR = 11306;
	private static final int NETWORK_TIMEOUT = 11307;
	private static final int ERROR_DETAIL = 11818;
	private static final int REFRESH_FAVORITE_LIST = 543114;

	/* 加载类型 */
	private static final int FIRST_LOAD = 501;
	/**
	 * getList picks the page from these: FIRST_LOAD and REFRESH ask for page 1, and LOADMORE asks
	 * for the page after the last one received. They also choose which finishing messages are
	 * sent.
	 */
	private static final int REFRESH = 502;
	private static final int LOADMORE = 503;

	/* UI控件引用 */
	private LinearLayout mFootView;
	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	private BusPayRecordAdapter mAdapter;
	private TextView mRefreshViewLastUpdated;
	
	/* 基本成员 */
	private boolean mIsRefreshing = false;
	/**
	 * True once the last received page is the final one. The load thread writes it, and the main
	 * thread reads it to stop load-more and to choose the footer text.
	 */
	private boolean mNoMore = false;
	/**
	 * The same list object is given to the adapter and to FeatureFunction.postPage, and this field
	 * is never reassigned here.
	 */
	private List<BusPayRecord> mBusPayRecordList = new ArrayList<BusPayRecord>();
	
	// 保存当前删除的数据位置
	private int mDeletePos = -1;

	/**
	 * Last successful reply. Its page info gives the page number for the next load-more and, when
	 * the list is first built, mNoMore.
	 */
	private BusPayRecordList mBusPayRecord;
	
	public String mUid = "";
	public String categoryid = "0";
	 
	/**
	 * Set after registerReceiver so that onDestroy unregisters only a receiver that was
	 * registered; unregistering one that was not registered throws IllegalArgumentException.
	 */
	private boolean mIsRegisterReceiver = false;
	
	/**
	 * Registered in onCreate for ACTION_REFRESH_FAVORITE_LIST only; it answers by triggering the
	 * container's refresh.
	 */
	BroadcastReceiver mReceiver =  new BroadcastReceiver(){
		 @Override  
		  public void onReceive(Context context, Intent intent) {   
		   if(intent.getAction().equals(ACTION_REFRESH_FAVORITE_LIST)){
			   mContainer.clickrefresh();
		   }
		  }  
		};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baodian_layout);
		mContext = this;
		initComponent();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_FAVORITE_LIST);
		registerReceiver(mReceiver, filter); 
		
		mIsRegisterReceiver = true;
		// The first page is requested through the container, with the same call the refresh
		// broadcast uses.
		mContainer.clickrefresh();
	}

	/**
	 * 初始化UI控件
	 */
	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		setRightText(R.drawable.back_btn, null, mContext.getString(R.string.order_bus));
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setBackgroundResource(R.drawable.confirm_btn);
		mRightTextBtn.setPadding(25, 10, 25, 10);
		mRightTextBtn.setOnClickListener(this);
		mRightTextBtn.setVisibility(View.GONE);
		 
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time); 
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container); 
		mListView = mContainer.getList();
		// A cache color hint of 0 (transparent) stops the list from drawing a solid background
		// while it scrolls.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this); 
		mContainer.setOnChangeStateListener(this);
		 
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Once the footer is added, getCount includes it, so this test holds when the
					// footer row is on screen. Nothing is sent before the footer exists or after
					// mNoMore is set.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if (mNoMore == false && mFootView != null) {
							Message message = new Message();
							message.what = ONSCROLL_LISTVIEW_BOTTOM;
							message.obj = mFootView;
							mHandler.sendMessage(message);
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
		
	}

	/**
	 * 刷新ListView
	 */
	private void updateListView() { 
		// The adapter is built once, on the first call that finds a reply in mBusPayRecord; before
		// that a call does nothing. Later calls only notify it, since the list it wraps is changed
		// in place.
		if (mAdapter != null) { 
			mAdapter.notifyDataSetChanged();
		} else { 
			if (mBusPayRecord != null) {
				
				// The list is made visible only when records exist; otherwise it keeps the
				// visibility the layout gave it.
				if(mBusPayRecordList != null && mBusPayRecordList.size() != 0){
					mListView.setVisibility(View.VISIBLE); 
				}
				
				if (mBusPayRecord != null && mBusPayRecord.mPageInfo != null) {
					// currentPage is the page just loaded. For example, currentPage 2 with totalPage 3
					// gives 2 < 3, so page 3 is offered.
					int currentPage = mBusPayRecord.mPageInfo.currentPage;
					if (currentPage >= mBusPayRecord.mPageInfo.totalPage) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
				}
				
				mAdapter = new BusPayRecordAdapter(mContext, mBusPayRecordList);
				// The footer is added only once; if the list already has one, only its text is
				// set. It is added before setAdapter, because older Android releases throw when a
				// footer is added after the adapter is set.
				if (mListView.getFooterViewsCount() == 0) {
					mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
					((ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar)).setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
					if (mNoMore) {
						((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
					} else {
						((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
					}
				} else {
					if (mNoMore) {
						((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
					} else {
						((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
					}
				}
				mListView.setAdapter(mAdapter);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no header views, the footer sits at position size; with 10 records, position 10 is
		// the footer. A tap there acts like scrolling to the bottom, and any earlier position
		// opens that record.
		if (position == mBusPayRecordList.size()) {
			if (mNoMore == false) {
				if (mFootView != null) {
					Message message = new Message();
					message.what = ONSCROLL_LISTVIEW_BOTTOM;
					message.obj = mFootView;
					mHandler.sendMessage(message);
				}
			}
		} else if (position <= mBusPayRecordList.size() - 1) {
			Intent intent = new Intent(mContext, BusPayResultActivity.class);
			// putExtra accepts the record only because BusPayRecord is Serializable or Parcelable.
			intent.putExtra("busPayRecord", mBusPayRecordList.get(position));
			startActivity(intent);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages from the load threads are handled on the main thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only FIRST_LOAD ends with this message, and it does not touch mIsRefreshing.
			case LOAD_LIST_STATE_UPDATE:
				hideProgressDialog();
				updateListView();
				break;
			case LV_REFRESH_PREPARE:
				// A pull while a load is running only closes the pull header; no second request
				// starts.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getList(REFRESH); 
				}
				break;
			case ONSCROLL_LISTVIEW_BOTTOM:
				// A load already running takes this page; mIsRefreshing is cleared in
				// LOAD_LIST_STATE_FINISH, which LOADMORE sends too.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));
				getList(LOADMORE); 
				break;
			// Sent when a load-more ends, just ahead of LOAD_LIST_STATE_FINISH. It hides the
			// spinner and sets the text from the mNoMore value the load thread left.
			case FOOTVIEW_UPDATE:
				if (mFootView != null) {
					ProgressBar progressBar = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progressBar.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
					
				}
				if (mNoMore) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Both the success and the error paths of REFRESH and LOADMORE end here, which frees
			// mIsRefreshing for the next load.
			case LOAD_LIST_STATE_FINISH:
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView(); 
				break;
			case NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case NETWORK_TIMEOUT:
				hideProgressDialog();
				String showMessage = (String) msg.obj;
				// A null or empty text falls back to the timeout string.
				if (showMessage == null || showMessage.equals("")) {
					showMessage = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, showMessage, Toast.LENGTH_LONG).show();
				break;
			case SHOW_PROGRESSDIALOG:
				showProgressDialog((String) msg.obj);
				break;
			case ERROR_DETAIL:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// A null reply sends ERROR_DETAIL with no obj, so it lands in the load_error
				// branch.
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			case REFRESH_FAVORITE_LIST:  
				hideProgressDialog();
				mBusPayRecordList.remove(mDeletePos);
				mAdapter.notifyDataSetChanged();
				
				//发送广播刷新班车列表
				mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
				
				break; 
			}	
		}
	};
	 
	/**
	 * 与服务器交互，获取数据
	 * 
	 * @param loadType
	 *            本次加载的类型:下拉刷新/刷新/下一页数据
	 */
	private void getList(final int loadType) {
		// The outer thread only runs the network check off the main thread; the request itself
		// runs on a second thread that it starts.
		new Thread() {
			@Override
			public void run() {
				if (BusCommon.verifyNetwork(mContext) == true) {
					new Thread() {
						@Override
						public void run() {
							try {
								// LOADMORE keeps page 1 when no reply has arrived yet.
								int pageIndex = 1;
								switch (loadType) {
								case FIRST_LOAD:
								case REFRESH:
									pageIndex = 1;
									break;
								case LOADMORE:
									if (mBusPayRecord != null && mBusPayRecord.mPageInfo != null) {
										pageIndex = mBusPayRecord.mPageInfo.currentPage + 1;
										// For example, currentPage 1 and totalPage 3 give
										// pageIndex 2, and 2 < 3 keeps mNoMore false. The reply's
										// own page info then sets it again.
										if (pageIndex >= mBusPayRecord.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								}
								
								// Only a successful reply replaces mBusPayRecord, so the next load-more asks for the
								// page after the last one shown.
								BusPayRecordList payRecords = BusCommon.getFimilarInfo().getBusPayRecordList(pageIndex);
								
								if (payRecords != null) {
									// Code 0 means success. Any other code shows the server's
									// errorMsg, or load_error when that is empty.
									if (payRecords.mState != null && payRecords.mState.code == 0) {
										if (payRecords.mPageInfo != null) {
											if (pageIndex >= payRecords.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											// A reply without page info offers no further page.
											mNoMore = true;
										}
										
										// Only refreshes clear the list; LOADMORE appends the next
										// page to what is already shown. The adapter's list is changed
										// on the main thread, before the finishing message below.
										mBusPayRecord = payRecords;
										FeatureFunction.postPage(mHandler, mBusPayRecordList,
												payRecords.mBusPayRecordList, loadType == LOADMORE);
									} else {
										Message msg = new Message();
										msg.what = ERROR_DETAIL;
										if (payRecords.mState != null && payRecords.mState.errorMsg != null && !payRecords.mState.errorMsg.equals("")) {
											msg.obj = payRecords.mState.errorMsg;
										} else {
											msg.obj = mContext.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
									
								} else {
									mHandler.sendEmptyMessage(ERROR_DETAIL);
								}
							} catch (BusException e) {
								// A BusException is reported as a timeout with the timeout text,
								// and the finishing messages below are still sent.
								e.printStackTrace();
								Message msg = new Message();
								msg.what = NETWORK_TIMEOUT;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}

							// LOADMORE has no break, so it sends FOOTVIEW_UPDATE and then
							// LOAD_LIST_STATE_FINISH. One Handler handles messages in the order
							// they are sent, so the footer is reset before the flag clears and the
							// list updates.
							switch (loadType) {
							case FIRST_LOAD:
								mHandler.sendEmptyMessage(LOAD_LIST_STATE_UPDATE);
								break;
							case LOADMORE:
								mHandler.sendEmptyMessage(FOOTVIEW_UPDATE);
							case REFRESH:
								mHandler.sendEmptyMessage(LOAD_LIST_STATE_FINISH);
								break;
							}
						}
					}.start();
				} else {
					switch (loadType) {
					case FIRST_LOAD:
						mHandler.sendEmptyMessage(LOAD_LIST_STATE_UPDATE);
						break;
					case LOADMORE:
						mHandler.sendEmptyMessage(FOOTVIEW_UPDATE);
					case REFRESH:
						mHandler.sendEmptyMessage(LOAD_LIST_STATE_FINISH);
						break;
					}
					// Sent after the finishing messages, so the error toast comes after the list
					// has been reset.
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}.start();
	}
	
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// Every state change stamps the refresh-time text, but only STATE_LOADING starts a load.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		case MyPullToRefreshListView.STATE_LOADING:
			mHandler.sendEmptyMessage(LV_REFRESH_PREPARE);
			break;
		default:
			break;
		}		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn: 
			finish();
			break;		 
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mIsRegisterReceiver){
			unregisterReceiver(mReceiver); 
		}
		
		if (mAdapter != null) {
			// When the screen closes, the adapter's image buffer goes to
			// FeatureFunction.freeBitmap; this is skipped if no page was ever shown.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}
}
