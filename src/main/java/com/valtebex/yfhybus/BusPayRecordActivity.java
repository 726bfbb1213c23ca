/*
 * Shows bus payment records as a paged pull-to-refresh list and opens a detail screen for a tapped
 * record. Pulling to refresh, scrolling to the end and tapping the footer each post a message to
 * mHandler, which calls getList to load a page on a background thread. getList reports back
 * through mHandler messages, which update the adapter and footer on the main thread. mIsRefreshing
 * is set on the main thread before each load and cleared by message 11118, so only one load runs
 * at a time. mBusPayRecord keeps the last successful reply, and its page info sets mNoMore and the
 * next page number.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.BusPayRecordAdapter;
import com.valtebex.yfhybus.entity.BusPayRecord;
import com.valtebex.yfhybus.entity.BusPayRecordList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class BusPayRecordActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {
	
	private static final int CATEGORY_REQUEST = 161712;
	/**
	 * True while a page load is running. It is set on the main thread just before getList and
	 * cleared only by message 11118, so messages 11105 and 11117 skip the new load while it is
	 * set.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * True when the last loaded page is the final one. The loading thread and updateListView write
	 * it, and the main thread reads it to decide whether to offer another page and which footer
	 * text to show.
	 */
	private boolean mNoMore = false;
	private BusPayRecordAdapter mAdapter;
	private MyPullToRefreshListView mContainer;
	/**
	 * The same list object is handed to BusPayRecordAdapter, so it is changed in place and
	 * followed by notifyDataSetChanged rather than replaced.
	 */
	private List<BusPayRecord> mBusPayRecordList = new ArrayList<BusPayRecord>();
	private RelativeLayout mLeftLayout, mSearchLayout;
	private TextView mRefreshViewLastUpdated;
	private ListView mListView;
	/**
	 * Inflated once by updateListView. It stays null until a first successful reply has built the
	 * adapter, and while it is null the scroll and click paths send no load-more message.
	 */
	private LinearLayout mFootView;
	private int mPosition = -1;
	private int mDeletePos = -1;
	public String mUid = "";
	public String categoryid = "0";
	
	/**
	 * Last successful server reply. Its mPageInfo gives the page number that the next load-more
	 * builds on.
	 */
	private BusPayRecordList mBusPayRecord;

	public static final String ACTION_DELETE_COLLECTION_LIST = "com.valtebex.yfhybus.intent.action.action_delete_collection_list";

	public static final String ACTION_REFRESH_FAVORITE_LIST = "com.valtebex.yfhybus.intent.action.action_refresh_favorite_list";

	/**
	 * Lets onDestroy call unregisterReceiver only after onCreate has registered the receiver.
	 */
	private boolean mIsRegisterReceiver = false;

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
		mContainer.clickrefresh();
	}

	
	/**
	 * Every ACTION_REFRESH_FAVORITE_LIST broadcast makes the container start a refresh, as
	 * onCreate does. The receiver stays registered until onDestroy.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_REFRESH_FAVORITE_LIST)) {
				mContainer.clickrefresh();
			} 
		}
	};

	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		setRightText(R.drawable.back_btn, null, mContext.getString(R.string.pay_record));
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setBackgroundResource(R.drawable.confirm_btn);
		mRightTextBtn.setPadding(25, 10, 25, 10);
		mRightTextBtn.setOnClickListener(this);
		mRightTextBtn.setVisibility(View.GONE);
		mRefreshViewLastUpdated = (TextView) this
				.findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) this.findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the footer row, so the last visible position equals
					// getCount() - 1 only when the footer is on screen. If more pages exist and a
					// footer is present, this asks mHandler for the next page.
					if(view.getLastVisiblePosition() == (view.getCount() - 1) && mNoMore != true &&mFootView != null){
						Message message = new Message();
						message.what = 11105;
						message.obj = mFootView;
						mHandler.sendMessage(message);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11105: {
				// A load already running takes this page; mIsRefreshing is cleared by 11118, which
				// a page load sends too.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView
						.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView
						.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));
				// 加载下一页
				getList(503);
				break;
			}
			// Sent after every load-more attempt, whatever its outcome. It hides the footer
			// spinner and sets the footer text from mNoMore, so the last page shows the no-more
			// text instead of the add-more text.
			case 11106:
				if (mFootView != null) {
					ProgressBar pb = (ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar);
					pb.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
				}
				if (mNoMore == true) {
					TextView footerText = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					footerText.setText(mContext
							.getString(R.string.no_more_data));
				} else {
					TextView footerText = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					footerText.setText(mContext
							.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11117:
				// A pull that arrives while a 502 or 503 load is running only closes the pull
				// header. That load's own 11118 later redraws the list.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					// 下拉刷新，重新加载第一页
					getList(502);
				}
				break;
			case 11118:
				// Ends both a pull refresh and a load-more, since the 503 path falls through to
				// this message. updateListView then shows the new rows.
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11307:
				hideProgressDialog();
				String message = (String) msg.obj;
				// A null or empty text falls back to the timeout string.
				if (message == null || message.equals("")) {
					message = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case 11818:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// When the reply itself is null, this message arrives with no text and shows the
				// generic load error.
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				}
				break;

			case 11113:
				hideProgressDialog();
				updateListView();
				break;
				
			case 543114:
				hideProgressDialog();
				mBusPayRecordList.remove(mDeletePos);
				mAdapter.notifyDataSetChanged();
				mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Only the first call after a reply exists builds the adapter and footer and sets mNoMore
	 * here. Later calls just notify the existing adapter, and message 11106 keeps the footer text
	 * current. With no reply yet (mBusPayRecord null) it does nothing, so no footer exists and
	 * load-more stays off.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else if (mBusPayRecord != null) {
			// The list is made visible only when it holds at least one record. An empty first page
			// leaves its visibility as the layout set it.
			if (mBusPayRecordList != null && mBusPayRecordList.size() != 0) {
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
			// The footer is added once, and before setAdapter, which older ListView versions
			// require for a footer to appear.
			if (mListView.getFooterViewsCount() == 0) {
				mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.listview_footer, null);
				ProgressBar pb = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.GONE);
				mListView.addFooterView(mFootView);
				if (mNoMore) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				}else {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
			} else {
				if (mNoMore == true) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}

			}
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position equal to the record count is the footer row just after the last record, and
		// tapping it loads the next page when more pages exist. Any smaller position opens that
		// record.
		if (position == mBusPayRecordList.size() && mNoMore != true) {
			if (mFootView != null) {
				Message message = new Message();
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		} else if(position <= (mBusPayRecordList.size() - 1)){
			mPosition = position;
			Intent intent = new Intent(mContext, BusPayResultActivity.class);
			// BusPayResultActivity reads this Serializable extra under the same key.
			intent.putExtra("busPayRecord", mBusPayRecordList.get(position));
			startActivity(intent);
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// The last-updated label changes on every state change, not only when loading starts.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		// 正在刷新
		case MyPullToRefreshListView.STATE_LOADING:
			mHandler.sendEmptyMessage(11117);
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

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		if (mAdapter != null) {
			// Releases the bitmaps held in the adapter's image buffer when the screen is
			// destroyed.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}
	
	// loadType: 501 首次加载, 502 下拉刷新, 503 加载下一页
	private void getList(final int loadType){
		// The network check runs off the main thread, and a second thread does the fetch. Every
		// outcome ends in messages to mHandler, which does all view work.
		new Thread() {
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					new Thread(){
						public void run() {
							try {
								int currentPage = 1;
								switch (loadType) {
								case 501:
								case 502:
									currentPage = 1;
									break;
								case 503:
									// With no page info from an earlier reply, the request stays
									// at page 1. Example: if the last reply had currentPage 2 and
									// totalPage 3, this asks for page 3, and 3 >= 3 sets mNoMore
									// before the request goes out.
									if (mBusPayRecord != null && mBusPayRecord.mPageInfo != null) {
										currentPage = mBusPayRecord.mPageInfo.currentPage + 1;
										if (currentPage >= mBusPayRecord.mPageInfo.totalPage) {
											mNoMore = true;
										}else {
											mNoMore = false;
										}
										
									}
									break;
								default:
									break;
								}
								// Only a successful reply replaces mBusPayRecord, so the next load-more asks for the
								// page after the last one shown.
								BusPayRecordList payRecords = BusCommon.getFimilarInfo().
										getBusPayRecordList(currentPage);
								if (payRecords != null) {
									// Code 0 marks success. A reply without page info is treated
									// as the last page.
									if (payRecords.mState != null && payRecords.mState.code == 0) {
										if (payRecords.mPageInfo != null) {
											if (currentPage >= payRecords.mPageInfo.totalPage) {
												mNoMore = true;
											}else {
												mNoMore = false;
											}
										}else {
											mNoMore = true;
										}
										// Loads 501 and 502 replace the list, while 503 appends to
										// it. The adapter's list is changed on the main thread,
										// before the finishing message below.
										mBusPayRecord = payRecords;
										FeatureFunction.postPage(mHandler, mBusPayRecordList,
												payRecords.mBusPayRecordList, loadType == 503);
									}else {
										// Shows the server's error text when present, otherwise
										// the generic load error.
										Message msg = new Message();
										msg.what = 11818;
										if(payRecords.mState != null && 
												payRecords.mState.errorMsg != null && 
												!payRecords.mState.errorMsg.equals("") ){
											msg.obj = payRecords.mState.errorMsg;
										}else{
											msg.obj = mContext.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
								}else {
									mHandler.sendEmptyMessage(11818);
								}
							} catch (BusException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							// Case 503 has no break, so a load-more sends 11106 and then 11118;
							// the second message clears mIsRefreshing and redraws. A 501 load
							// sends only 11113, which does not clear mIsRefreshing.
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);

								break;
							case 503:
								mHandler.sendEmptyMessage(11106);
							case 502:
								mHandler.sendEmptyMessage(11118);
								break;
							default:
								break;
							}
						};
					}.start();
					
				}else {
					// With no network, the same finishing messages are sent first, so the refresh
					// state is reset before the network-error toast appears.
					switch (loadType) {
					case 501:
						mHandler.sendEmptyMessage(11113);
						break;
					case 503:
						mHandler.sendEmptyMessage(11106);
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

}
