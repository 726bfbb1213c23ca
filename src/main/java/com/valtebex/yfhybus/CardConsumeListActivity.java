/*
 * Shows a paged list of consume records, filtered by the date range chosen in the list header and
 * by an optional shop id from the launching intent. A pull-to-refresh reaches onChangeState, and
 * scrolling to the end reaches the scroll listener; both post messages to mHandler. mHandler calls
 * getList with load type 502 (first page) or 503 (next page). getList makes the request on
 * background threads, hands the rows to the main thread through FeatureFunction.postPage, and then
 * posts completion messages that redraw the list, the footer and the summary line. mIsRefreshing,
 * mNoMore and mConsumeRecord hold the shared load state between the threads and the handler.
 */
package com.valtebex.yfhybus;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.CardConsumeAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.ConsumeRecord;
import com.valtebex.yfhybus.entity.ConsumeRecordList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the container's state listener so pull-to-refresh states reach onChangeState, and
 * View.OnClickListener for the back button, the shop button and the two date rows in the header.
 */
public class CardConsumeListActivity extends BaseActivity implements MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener{
	
	/**
	 * Request code that onActivityResult matches before it reads a category result.
	 */
	private static final int CATEGORY_REQUEST = 161712;
	private MyPullToRefreshListView mContainer;
	/**
	 * Last successful reply. Its mPageInfo sets the next page number and mNoMore, and its totals
	 * feed setUIValue.
	 */
	private ConsumeRecordList mConsumeRecord;
	/**
	 * Set on the main thread before each getList call and cleared only in
	 * RefreshList_ResetListView. While it is true, RefreshList only closes the indicator and
	 * AddMoreListener does nothing.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Written by the request thread in getList. It is read on the main thread for the footer text
	 * and by the scroll listener to decide whether to ask for more.
	 */
	private boolean mNoMore = false;
	private TextView mRefreshViewLastUpdated;
	/**
	 * Row list that the adapter is built on. postPage fills it on the main thread, replacing or
	 * appending rows.
	 */
	private List<ConsumeRecord> mConsumeRecordList = new ArrayList<ConsumeRecord>();
	/**
	 * Stays null until updateListView adds the footer, so the scroll listener cannot request more
	 * before the first list update.
	 */
	private LinearLayout mFootView;
	private ListView mListView;
	private CardConsumeAdapter mAdapter;
	private int mPosition = -1;
	public String mUid = "";
	public static final String ACTION_REFRESH_FAVORITE_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_FAVORITE_LIST";
	public String categoryid = "0";
	private boolean mIsRegisterReceiver = false;
	/**
	 * Today's date, set in initHeaderView. It is the initial selection for both date pickers, and
	 * picking a date does not change it.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	private TextView mStartdate;
	private TextView mEnddate;
	private RelativeLayout mStartLayout;
	private RelativeLayout mEndLayout;
	private int type=0;//type==0代表所有消费记录，type==1代表某一商户详情消费记录列表跳转
	/**
	 * Range bounds in whole seconds, recomputed from the header labels on every load and every
	 * date pick.
	 */
	private long start = 0;
	private long end = 0;
	/**
	 * Left empty unless the intent carries a non-empty "shopID". It is passed to the query and to
	 * ShopInfoActivity.
	 */
	public String shopID = "";
	private TextView mCountTextView;
	private View mHeaderView;
	
	/**
	 * Reloads the list when a broadcast with ACTION_REFRESH_FAVORITE_LIST arrives. That is the
	 * only action added to the filter in onCreate.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_REFRESH_FAVORITE_LIST)) {
				mContainer.clickrefresh();
			}else{
				intent.getStringExtra("id");
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baodian_layout);
		// mContext must be set before initComponent, which uses it for the uid, strings and
		// inflation.
		mContext = this;
		initComponent();
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction(ACTION_REFRESH_FAVORITE_LIST);			
		registerReceiver(mReceiver, intentFilter);
		// Lets onDestroy unregister only a receiver that was actually registered.
		mIsRegisterReceiver = true;
		// Triggers the first load through the container once the views and header labels exist.
		mContainer.clickrefresh();
	}
	
	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		type = getIntent().getIntExtra("type", 0);
		if (!TextUtils.isEmpty(getIntent().getStringExtra("shopID"))) {
			shopID = getIntent().getStringExtra("shopID");
		}
		if (type==0) {
			setRightText(R.drawable.back_btn, mContext.getString(R.string.shop_introduce), mContext.getString(R.string.consume_record));
		}else {
			setRightText(R.drawable.back_btn, mContext.getString(R.string.shop_introduce), mContext.getString(R.string.consume_record));
		}
		// With type 0 the shop button is hidden. With any other type it stays visible and opens
		// ShopInfoActivity.
		if (type==0) {
			mRightTextBtn.setVisibility(View.GONE);
			mRightTextBtn.setBackgroundResource(R.drawable.confirm_btn);
			mRightTextBtn.setPadding(10, 10, 10, 10);
		}else {
			mRightTextBtn.setVisibility(View.VISIBLE);
		}
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		// The header must exist first: getList reads its date labels and updateListView attaches
		// it.
		initHeaderView();
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		// A cache color hint of 0 makes the scrolling cache transparent.
		mListView.setCacheColorHint(0);
		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				switch (scrollState) {
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	            	// getCount includes any header and footer. For example, 1 header, 10 rows and
	            	// 1 footer give a count of 12, so a last visible position of 11 means the
	            	// footer is on screen.
	            	if(view.getLastVisiblePosition() == view.getCount() -1){
	            		if (!mNoMore && mFootView != null) {
	            			Message message = new Message();
	            			message.what = AddMoreListener;
	            			message.obj = mFootView;
	            			mHandler.sendMessage(message);
						}
                    }
	                break;
				default:
					break;
				}
			}					
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	private void initHeaderView(){
		mHeaderView = LayoutInflater.from(mContext).inflate(
				R.layout.card_consume_headerview, null);
		mStartLayout = (RelativeLayout) mHeaderView.findViewById(R.id.startlayout);
		mEndLayout = (RelativeLayout) mHeaderView.findViewById(R.id.endlayout);
		mStartdate = (TextView) mHeaderView.findViewById(R.id.startdate);
		mEnddate = (TextView) mHeaderView.findViewById(R.id.enddate);
		mCountTextView = (TextView) mHeaderView.findViewById(R.id.balance);
		mStartLayout.setOnClickListener(this);
		mEndLayout.setOnClickListener(this);
		// Both labels start at today's date, so the first query covers a single day.
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mStartdate.setText(FeatureFunction.showdate(mYear,mMonth,mDay));
		mEnddate.setText(FeatureFunction.showdate(mYear,mMonth,mDay));
	}

	/**
	 * The first call after a successful load builds the adapter, the footer and the header. Every
	 * later call only notifies the adapter. If no load has succeeded yet, mConsumeRecord is null
	 * and nothing is built.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else {
			if (mConsumeRecord != null) {
				if (mConsumeRecordList != null && mConsumeRecordList.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				}
				if (mConsumeRecord != null && mConsumeRecord.mPageInfo != null) {
					// Same rule as in getList: the page just loaded reaching totalPage means there
					// is nothing more to load.
					int page = mConsumeRecord.mPageInfo.currentPage;
					if (page >= mConsumeRecord.mPageInfo.totalPage) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
				}
				mAdapter = new CardConsumeAdapter(mContext, mConsumeRecordList,null);
				// The footer is added once. Later passes only update its text to match mNoMore.
				if (mListView.getFooterViewsCount() == 0) {
					mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
					final ProgressBar progressBar = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progressBar.setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
					if (mNoMore) {
						final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						footview_text.setText(mContext.getString(R.string.no_more_data));
					} else {
						final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						footview_text.setText(mContext.getString(R.string.add_more));
					}
				} else {
					if (mNoMore) {//已经没有更多数据
						final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						footview_text.setText(mContext.getString(R.string.no_more_data));
					} else {
						final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						footview_text.setText(mContext.getString(R.string.add_more));
					}
				}
				// The header is added only for type 0, and before setAdapter, which ListView
				// requires on older platform versions.
				if (mListView.getHeaderViewsCount()==0) {
					if (type==0) {
						mListView.addHeaderView(mHeaderView);
					}
					mListView.setAdapter(mAdapter);
				}
			}
		}
	}
	
	/**
	 * Builds the summary from the money total, then appends the points total. For example,
	 * useMoneyALL "12.5" and useIntegralALL "30" give
	 * sum+consumed+"12.5"+yuan+"，"+consumed+"30"+fen. If only the points total is set, the text
	 * begins with the separator. If neither is set, the fixed no-records message is shown.
	 */
	private void setUIValue(){
		String count="";
		if (mConsumeRecord!=null) {
			if (!TextUtils.isEmpty(mConsumeRecord.useMoneyALL)) {
				count = mContext.getString(R.string.sum)+mContext.getString(R.string.consumed)+mConsumeRecord.useMoneyALL+mContext.getString(R.string.yuan);
			}
			if (!TextUtils.isEmpty(mConsumeRecord.useIntegralALL)) {
				count = count+"，"+mContext.getString(R.string.consumed)+mConsumeRecord.useIntegralALL+mContext.getString(R.string.fen);
			}
		}
		if (!TextUtils.isEmpty(count)) {
			mCountTextView.setTextColor(getResources().getColor(R.color.text_hint));
			mCountTextView.setText(count);
		}else {
			mCountTextView.setTextColor(getResources().getColor(R.color.text_hint));
			mCountTextView.setText("没有查询到指定时间相应消费记录哦");
		}
	}
	
	/**
	 * Any state change stamps the refresh time. Only state 3 starts a load.
	 */
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
        case 3://refreshing state
            mHandler.sendEmptyMessage(RefreshList);
            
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
		case R.id.right_text_btn:
			Intent intent = new Intent(mContext,
					ShopInfoActivity.class);
			// Passes the same shopID that filters this list.
			intent.putExtra("shopID", shopID);
			startActivity(intent);
			break;
		case R.id.startlayout:
			showDatePickerDialog("start");
			break;
		case R.id.endlayout:
			showDatePickerDialog("end");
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
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}
	
	/**
	 * Message codes, each handled in mHandler's switch.
	 */
	private static final int RefreshList = 11117;
	private static final int AddMoreListener = 11105;
	private static final int AddMoreDownLoaded = 11106;
	private static final int HttpConnectTimeOut = 11306;
	private static final int HttpConnectTimeOut_TIP = 11307;
	private static final int ShowDialogText = 11112;
	private static final int hidedialog = 11113;
	private static final int loaderror = 11818;
	private static final int RefreshList_ResetListView = 11118;
	
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. This
	 * makes it the single place where the list views are touched.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
        	switch (msg.what) {
			case RefreshList:
				// A second refresh while a load is in flight only closes the indicator. mIsRefreshing
				// is cleared again in RefreshList_ResetListView.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getList(502);
				}
				
				break;
			case RefreshList_ResetListView:
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				setUIValue();
				break;
			case AddMoreListener:
				// A load still running keeps a second load-more from asking for the same page.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				// obj is the footer view sent by the scroll listener.
				LinearLayout linearlayout = (LinearLayout) msg.obj;
				final ProgressBar progressBar = (ProgressBar) linearlayout.findViewById(R.id.hometab_addmore_progressbar);
				progressBar.setVisibility(View.VISIBLE);
				final TextView footerText = (TextView) linearlayout.findViewById(R.id.hometab_footer_text);
				footerText.setText(mContext.getString(R.string.add_more_loading));
				getList(503);
				break;
			// Hides the footer spinner and sets its text from mNoMore. getList follows this with
			// RefreshList_ResetListView, which clears mIsRefreshing.
			case AddMoreDownLoaded:
				if (mFootView != null) {
					ProgressBar progressBar2 = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progressBar2.setVisibility(View.GONE);
					TextView footerText2 = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					footerText2.setText(R.string.add_more);
				}
				if (mNoMore) {//已经没有更多数据
					final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					footview_text.setText(mContext.getString(R.string.no_more_data));
				} else {
					final TextView footview_text = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					footview_text.setText(mContext.getString(R.string.add_more));
				}
				
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Sent by getList when the network check fails, after its completion messages.
			case HttpConnectTimeOut:
				hideProgressDialog();
            	Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case ShowDialogText:
				showProgressDialog((String) msg.obj);
				break;
			case HttpConnectTimeOut_TIP:
				hideProgressDialog();
				String timeouterror = (String)msg.obj;
				// A null or empty obj falls back to the generic timeout text.
				if (timeouterror == null || timeouterror.equals("")) {
					timeouterror = mContext.getString(R.string.timeout);
				}
            	Toast.makeText(mContext, timeouterror, Toast.LENGTH_LONG).show();
				break;
			// Completion for load type 501. It hides the dialog and redraws without touching
			// mIsRefreshing.
			case hidedialog:
				hideProgressDialog();
				updateListView();
				setUIValue();
				break;
			case loaderror://提示错误信息
				hideProgressDialog();
				// obj is null when getList sent this with sendEmptyMessage, which leads to the
				// generic load_error toast.
				String errorDetail = (String) msg.obj;
				if (errorDetail != null && !errorDetail.equals("")) {
					Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
				}else{
	            	Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
        }
	};
	
	/**
	 * The outer thread checks the network and the inner thread makes the request. Types 501 and
	 * 502 ask for page 1, and 503 asks for the page after mConsumeRecord's. After the try block,
	 * the completion switch runs on success, on failure and after a BusException alike, so for
	 * types 502 and 503 mIsRefreshing is always cleared.
	 */
	private void getList(final int loadtype){
		new Thread() {
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					new Thread(){
						public void run() {
							try {
								int page = 1;
								switch (loadtype) {
								case 501:
								case 502:
									page = 1;
									break;
								case 503://加载更多的情况
									if (mConsumeRecord != null && mConsumeRecord.mPageInfo != null) {
										// For example, currentPage 2 and totalPage 5 ask for page
										// 3 with mNoMore false. currentPage 4 asks for page 5 and
										// sets mNoMore true before the reply arrives.
										page = mConsumeRecord.mPageInfo.currentPage + 1;
										if (page >= mConsumeRecord.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								default:
									break;
								}
								
								// The range runs from 00:00:01 on the start day to 23:59:59 on the
								// end day. Both timestamps are divided by 1000 before they are
								// sent.
								String startdateStr = mStartdate.getText().toString().trim()+" "+"00:00:01";
								String enddateStr = mEnddate.getText().toString().trim()+" "+"23:59:59";
								start = FeatureFunction.getTimeStampByDateTime(startdateStr)/1000;
								end = FeatureFunction.getTimeStampByDateTime(enddateStr)/1000;
								// Only a successful reply replaces mConsumeRecord, so the next load-more asks for the
								// page after the last one shown.
								ConsumeRecordList records = BusCommon.getFimilarInfo().getConsumeRecordList(start, end, shopID ,page);
								// Success requires a non-null reply whose state code is 0.
								// Anything else posts loaderror without text, which leads to the
								// generic toast.
								if (records != null && records.mState != null && records.mState.code == 0) {
									if (records.mState != null && records.mState.code == 0) {
										if (records.mPageInfo != null) {
											// A reply without page info counts as the last page.
											if (page >= records.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											mNoMore = true;
										}
										// Only a load-more appends. Any other load type replaces
										// the list, so a refresh never duplicates rows. The
										// adapter's list changes on the main thread, before the
										// completion message below.
										mConsumeRecord = records;
										FeatureFunction.postPage(mHandler, mConsumeRecordList,
												records.mConsumeRecordList, loadtype == 503);
									} else {
										Message msg = new Message();
										msg.what = loaderror;
										if (records.mState != null && records.mState.errorMsg != null && !records.mState.errorMsg.equals("")) {
											msg.obj = records.mState.errorMsg;
										}else{
											msg.obj = mContext.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
								}else {
									mHandler.sendEmptyMessage(loaderror);
								}
							} catch (BusException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = HttpConnectTimeOut_TIP;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							// Completion messages matching the load type, posted after any error
							// message queued above.
							switch (loadtype) {
							case 501:
								mHandler.sendEmptyMessage(hidedialog);
								break;
							case 502:
								mHandler.sendEmptyMessage(RefreshList_ResetListView);
								break;
							case 503:
								mHandler.sendEmptyMessage(AddMoreDownLoaded);
									// A load-more first resets the footer, then clears
									// mIsRefreshing and redraws the list and summary.
									mHandler.sendEmptyMessage(RefreshList_ResetListView);
								break;
							default:
								break;
							}
						};
					}.start();
				} else {
					// With no network nothing is requested. The completion messages are posted
					// first so the indicator and the flag reset, then the network error toast.
					switch (loadtype) {
					case 501:
						mHandler.sendEmptyMessage(hidedialog);
						break;
					case 502:
						mHandler.sendEmptyMessage(RefreshList_ResetListView);
						break;
					case 503:
						mHandler.sendEmptyMessage(AddMoreDownLoaded);
							mHandler.sendEmptyMessage(RefreshList_ResetListView);
						break;
					default:
						break;
					}
					mHandler.sendEmptyMessage(HttpConnectTimeOut);
				}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CATEGORY_REQUEST:
			if(resultCode == RESULT_OK){
				BaseEntity entity = (BaseEntity) data.getSerializableExtra("category");
				// An OK result with another category stores its id and reloads the list.
				if(entity != null && !entity.id.equals(categoryid)){
					categoryid = entity.id;
					mContainer.clickrefresh();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * The type parameter hides the field of the same name and picks which label to set: "start"
	 * sets the start label and any other value sets the end label.
	 */
	private void showDatePickerDialog(final String type) {
		DatePickerDialog datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			// Each dialog gets its own listener, so this flag ignores only a repeat onDateSet on
			// the same dialog.
			boolean mFired = false;
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (!mFired) {
					mFired = true;
					if (type.equals("start")) {
						mStartdate.setText(FeatureFunction.showdate(year,month,day));
					} else {
						mEnddate.setText(FeatureFunction.showdate(year,month,day));
					}
					// Recomputes both bounds from the labels, using the same times of day as
					// getList.
					String startdateStr = mStartdate.getText().toString().trim()+" "+"00:00:01";
					String enddateStr = mEnddate.getText().toString().trim()+" "+"23:59:59";
					start = FeatureFunction.getTimeStampByDateTime(startdateStr)/1000;
					end = FeatureFunction.getTimeStampByDateTime(enddateStr)/1000;
					// A start at or after the end shows a toast and skips the reload. The same
					// date for both still loads, because 00:00:01 is before 23:59:59.
					if (start>=end) {
						Toast.makeText(mContext, mContext.getString(R.string.starttime_bigger_than_endtime), Toast.LENGTH_LONG).show();
					}else {
						mContainer.clickrefresh();
					}
				}
			}
		}, mYear, mMonth, mDay);
		datePicker.show();
	}
}
