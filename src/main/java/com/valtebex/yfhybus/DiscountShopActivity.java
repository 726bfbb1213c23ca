/*
 * Shows a paged list of discount shops for the saved city, filtered by category, order type and a
 * type extra, and opens a shop's detail page when a row is tapped. Pull-to-refresh, stopping a
 * scroll at the end of the list, or tapping the footer sends a message to mHandler, which calls
 * getList. getList fetches one page on background threads, updates mDiscountShop and mNoMore, and
 * posts completion or error codes back to mHandler. mIsRefreshing is set when a 502 or 503 request
 * starts and cleared by the 11118 message, which keeps one such request in flight at a time.
 * Broadcasts can change the filters and start a new refresh.
 */
package com.valtebex.yfhybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.DiscountShopAdapter;
import com.valtebex.yfhybus.entity.AdMbeaconResult;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.DiscountShopList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近商家Activity
 */
public class DiscountShopActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		MyPullToRefreshListView.OnChangeStateListener {

	protected static final int GET_AD_MBEACON = 609;
	protected static final int GET_AD_COUPON_SUCCESS = 610;

	/**
	 * Created once by updateListView after the first page arrives, over mDiscountShopList; later
	 * loads only call notifyDataSetChanged on it.
	 */
	private DiscountShopAdapter mAdapter;
	private TextView mRefreshViewLastUpdated;
	/** 数据正在加载 */
	private boolean mIsRefreshing = false;
	/** 没有更多页数的数据 */
	private boolean mNoMore = false;
	/** 商家信息 */
	private List<DiscountShop> mDiscountShopList = new ArrayList<DiscountShop>();
	/**
	 * Last successful page response; its mPageInfo gives the page number that the next load-more
	 * builds on and the total used for mNoMore.
	 */
	private DiscountShopList mDiscountShop;
	/**
	 * Footer row inflated once in updateListView; it shows the load-more progress and the "more"
	 * or "no more data" text, and is passed as msg.obj with 11105.
	 */
	private LinearLayout mFootView;
	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	/**
	 * Index of the last tapped shop row, -1 until a row is opened.
	 */
	private int mPosition = -1;
	private String mUid = "";
	/**
	 * Query filters sent with every page request; categoryid and orderType start at "0" and can be
	 * replaced by the refresh-discount broadcast, while cityid is read from preferences in
	 * initComponent.
	 */
	private String categoryid = "0";
	private String cityid = "";
	private String orderType = "0";
	private String type = "";
	/** 广播是否注册 */
	private boolean mIsRegisterReceiver = false;
	/**
	 * mbeacon的id集合字符串
	 */
	private String macIdList = "";
	private AdMbeaconResult adMbeaconResult;
	public static final String ACTION_REFRESH_SHOP_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST";
	/**
	 * Registered in onCreate and unregistered in onDestroy; each refresh action reloads the list
	 * through the container's clickrefresh.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_DISCOUNT_LIST")) {
				// An extra missing from the intent keeps the previous filter value, so a broadcast
				// may change just one of the two.
				if (null != intent.getStringExtra("orderType")) {
					orderType = intent.getStringExtra("orderType");
				}
				if (null != intent.getStringExtra("categoryid")) {
					categoryid = intent.getStringExtra("categoryid");
				}
				mContainer.clickrefresh();
			} else if (action.equals(ACTION_REFRESH_SHOP_LIST)) {
				// A shop page joined or left a card: reload for the shops' current state.
				mContainer.clickrefresh();
			} else if (action.equals("action_notify_mbeacon_list")) {
			}
		}
	};

	/**
	 * Created while the activity is constructed, so messages that getList sends from its worker
	 * threads are handled on that thread, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 初始化列表完成
			case 11113:

				hideProgressDialog();
				updateListView();
				break;
			// 加载更多
			case 11105:
				// A load-more while a request is still running is dropped, so the same page is not
				// requested twice; 11118 clears the flag.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;

				// msg.obj must be the footer view; both senders pass mFootView and only when it is
				// non-null.
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));

				// 503 asks getList for the page after mDiscountShop's current page.
				getList(503);
				break;
			// 加载更多完成
			case 11106:

				// Puts the footer back to idle, then picks its text from the mNoMore value getList
				// set.
				if (mFootView != null) {
					ProgressBar progress = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progress.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
				}
				if (mNoMore) {
					TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					moreText.setText(mContext.getString(R.string.no_more_data));
				} else {
					TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					moreText.setText(mContext.getString(R.string.add_more));
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// 下拉刷新
			case 11117:

				// A pull during a running request only closes the header; that request's own 11118
				// will refresh the list.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					// 502 reloads from page one.
					getList(502);
				}
				break;
			// 刷新完成
			case 11118:

				// Clearing the flag here lets the next pull or load-more start; every getList path
				// for 502 and 503 ends with 11118.
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			// 加载出错
			case 11818:

				hideProgressDialog();
				// A null or empty detail falls back to the generic load error text.
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}

				break;
			// 加载超时
			case 11307:

				hideProgressDialog();
				// A null or empty hint falls back to the timeout text.
				String errorHint = (String) msg.obj;
				if (errorHint == null || errorHint.equals("")) {
					errorHint = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, errorHint, Toast.LENGTH_LONG).show();
				break;

			// 网络错误
			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			// 显示进度框
			case 11112: {

				showProgressDialog((String) msg.obj);

				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_layout);
		mContext = this;
		initComponent();

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_notify_mbeacon_list");
		filter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_DISCOUNT_LIST");
		filter.addAction(ACTION_REFRESH_SHOP_LIST);
		registerReceiver(mReceiver, filter);
		mIsRegisterReceiver = true;
		// The first load goes through the container's clickrefresh, the same call the broadcasts
		// use.
		mContainer.clickrefresh();
	}

	/**
	 * Reads the saved city id, defaulting to "0", and the optional type extra, then wires item
	 * clicks, the pull state listener and the scroll listener.
	 */
	private void initComponent() {
		SharedPreferences settings = getSharedPreferences("selected_city_shared", Context.MODE_PRIVATE);
		cityid = settings.getString("selected_city", "0");
		if (!TextUtils.isEmpty(getIntent().getStringExtra("type"))) {
			type = getIntent().getStringExtra("type");
		}

		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0x000000);
		mListView.setOnItemClickListener(this);

		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					// When scrolling stops with the last row visible and more pages exist, the
					// next page is requested; 11105 drops the request if a load is already
					// running.
					if (view.getLastVisiblePosition() == (view.getCount() - 1) && !mNoMore) {
						if (mFootView != null) {

							Message message = new Message();
							message.what = 11105;
							message.obj = mFootView;
							mHandler.sendMessage(message);
						}
					}
				}
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * While mDiscountShop is null nothing is built; the first call with data sets mNoMore from
	 * page info, creates the adapter, adds the footer if the list has none and attaches the
	 * adapter. After that only notifyDataSetChanged runs.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else {
			if (mDiscountShop != null) {

				if (mDiscountShopList == null || mDiscountShopList.size() == 0) {

				} else {
					// The list is made visible only when at least one shop came back.
					mListView.setVisibility(View.VISIBLE);
				}
				if (mDiscountShop != null && mDiscountShop.mPageInfo != null) {
					// currentPage is the page just loaded: with currentPage 2 and totalPage 3 the
					// footer offers page 3, with 3 of 3 it says "no more data".
					int currentPage = mDiscountShop.mPageInfo.currentPage;
					if (currentPage >= mDiscountShop.mPageInfo.totalPage) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
				}
				mAdapter = new DiscountShopAdapter(mContext, mDiscountShopList, mHandler);

				// 只有在mListView里面没有FootView的时候才去加上这个FootView
				if (mListView.getFooterViewsCount() == 0) {
					mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
					ProgressBar progress = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progress.setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
					if (mNoMore) {
						TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						moreText.setText(mContext.getString(R.string.no_more_data));
					} else {
						TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						moreText.setText(mContext.getString(R.string.add_more));
					}
				} else {
					if (mNoMore) {
						TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						moreText.setText(mContext.getString(R.string.no_more_data));
					} else {
						TextView moreText = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
						moreText.setText(mContext.getString(R.string.add_more));
					}
				}
				mListView.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position equal to the list size is the footer row, which follows the shops, so tapping
		// it asks for the next page as scrolling to the end does.
		if ((position == mDiscountShopList.size()) && !mNoMore) {

			if (mFootView != null) {

				Message message = new Message();
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		} else if (position <= (mDiscountShopList.size() - 1)) {
			mPosition = position;
			Intent intent = new Intent(mContext, ShopDiscountActivity.class);
			intent.putExtra("shop", mDiscountShopList.get(position));
			startActivity(intent);
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {

		// The last-updated label changes on every state change; only the loading state starts a
		// reload through 11117.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());

		switch (state) {
		// 正在刷新
		case MyPullToRefreshListView.STATE_LOADING:

			mHandler.sendEmptyMessage(11117);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if onCreate registered the receiver, then frees the bitmaps held in the
		// adapter's image buffer.
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		if (mAdapter != null) {

			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}

	/**
	 * Checks the network on one background thread and runs the request on a second; loadType 501
	 * or 502 asks for page one and 503 for the next page. Each outcome still sends the matching
	 * completion message, and for 502 and 503 this includes 11118, which clears mIsRefreshing.
	 */
	private void getList(final int loadType) {

		new Thread() {
			@Override
			public void run() {

				if (BusCommon.verifyNetwork(mContext)) {

					new Thread() {
						@Override
						public void run() {

							try {

								int currentPage = 1;
								switch (loadType) {

								case 501:
								case 502:

									currentPage = 1;
									break;
								case 503:

									if (mDiscountShop != null && mDiscountShop.mPageInfo != null) {

										// Example: with page 2 of 3 shown, currentPage becomes 3
										// and 3 >= 3 sets mNoMore before the request; it is set
										// again from the response below.
										currentPage = mDiscountShop.mPageInfo.currentPage + 1;
										if (currentPage >= mDiscountShop.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								}
								/**
								 * 获取指定城市下的搜索信息
								 */
								DiscountShopList shopList = BusCommon.getFimilarInfo().getDiscountShopList(cityid, categoryid, orderType, currentPage,
										type, macIdList);

								// A null or failed result leaves mDiscountShop and the shared list untouched,
								// so the next load-more asks for the page after the last one shown. The
								// completion message sent after the try still runs.
								if (shopList == null) {

									mHandler.sendEmptyMessage(11818);
								} else if (shopList != null && shopList.mState != null && shopList.mState.code == 0) {
									mDiscountShop = shopList;
									if (mDiscountShop != null && mDiscountShop.mPageInfo != null) {
										// currentPage is the page just requested, compared with
										// the total in the response; a response without page info
										// counts as the last page.
										if (currentPage >= mDiscountShop.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									} else {
										mNoMore = true;
									}
									// Only load-more (503) appends. Initial load and
									// pull-to-refresh clear the list first, so a refresh replaces
									// stale rows instead of duplicating them. The adapter's list
									// changes on the main thread, before the completion message.
									FeatureFunction.postPage(mHandler, mDiscountShopList,
											shopList.mDiscountShopList, loadType == 503);
								} else {
									// A failed state sends the server's error text when there is
									// one, otherwise the generic load error.
									Message msg = new Message();
									msg.what = 11818;
									if (shopList.mState != null && shopList.mState.errorMsg != null
											&& !shopList.mState.errorMsg.equals("")) {
										msg.obj = shopList.mState.errorMsg;
									} else {
										msg.obj = mContext.getString(R.string.load_error);
									}
									mHandler.sendMessage(msg);
								}
							} catch (BusException e) {
								// A BusException is reported as a timeout; the completion message
								// below is still sent.
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}

							switch (loadType) {

							/** 刷新列表 */
							case 502:

								mHandler.sendEmptyMessage(11118);

								break;
							/** 加载更多 */
							case 503:

								// Load-more needs both messages: 11106 resets the footer and 11118
								// clears the busy flag and refreshes the list.
								mHandler.sendEmptyMessage(11106);
								mHandler.sendEmptyMessage(11118);
								break;
							/** 初始化列表 */
							case 501:

								mHandler.sendEmptyMessage(11113);
								break;
							}
						};
					}.start();
				} else {
					// Without a network the completion messages are still sent so the busy flag
					// and footer reset, then the network error toast follows.
					switch (loadType) {

					/** 刷新列表 */
					case 502:

						mHandler.sendEmptyMessage(11118);

						break;
					/** 加载更多 */
					case 503:

						mHandler.sendEmptyMessage(11106);
						mHandler.sendEmptyMessage(11118);
						break;
					/** 初始化列表 */
					case 501:

						mHandler.sendEmptyMessage(11113);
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
