/*
 * Shows a paged grid of shop coupons that is reloaded by pull-to-refresh and extended by
 * load-more. UI events (pull state changes, scrolling to the end, item clicks) become Handler
 * messages, and the Handler starts getList. getList checks the network on one background thread,
 * fetches a page on a second, and then posts a finishing message back to the Handler. Results are
 * kept in mDiscount (last reply and its page info) and mShopDiscountList (grid data). The
 * mIsRefreshing and mNoMore flags, shared with the background threads, gate further requests, and
 * a broadcast can change sort order and category and force a refresh.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.DiscountAdapter;
import com.valtebex.yfhybus.entity.ShopCoupon;
import com.valtebex.yfhybus.entity.ShopDiscountList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠活动页面
 *
 */
public class DiscountActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MyPullToRefreshGridView.OnChangeStateListener {
	/**
	 * Created once, on the first updateListView without an adapter; later updates only notify it,
	 * because mShopDiscountList is changed in place.
	 */
	private DiscountAdapter mAdapter;
	private MyPullToRefreshGridView mContainer;
	private GridView mListView;
	private LinearLayout mFootView;
	/**
	 * Set before any request starts and cleared only by message 11118, so a pull-refresh and a
	 * load-more never run at once.
	 */
	private boolean mIsRefreshing = false;
	private TextView mRefreshViewLastUpdated;

	/**
	 * True once the last loaded page reaches the reply's totalPage; while set, the scroll listener
	 * and item clicks stop posting load-more.
	 */
	private boolean mNoMore = false;
	
	/**
	 * Last successful reply; its page info decides which page a load-more asks for next.
	 */
	private ShopDiscountList mDiscount;
	
	/**
	 * Backing list handed to the adapter; postPage fills it on the UI thread.
	 */
	private List<ShopCoupon> mShopDiscountList = new ArrayList<ShopCoupon>();
	
	private RelativeLayout mSearchLayout;
	private RelativeLayout mRightLayout;

	private int mPosition = -1;
	
	/* 分类ID */
	private String categoryid = "0";
	/* 城市ID */
	private String cityid = "";
	/* 排序方式 */
	private String orderType = "0";
	/* 优惠卷类型 */
	private String type = "";
	
	private String macIdList = "";
	/**
	 * 刷新商家列表
	 */
	public static final String ACTION_REFRESH_SHOP_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_discount_layout);
		mContext = this;
		initComponent();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_notify_mbeacon_list");
    	filter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_DISCOUNT_LIST");
		registerReceiver(mReceiver, filter);
		// Remembered so onDestroy unregisters only a receiver that was registered.
		mIsRegisterReceiver = true;
		// Triggers the container's refresh; when it reports STATE_LOADING, onChangeState posts
		// 11117, which loads page 1.
		mContainer.clickrefresh();
	}

	private void initComponent() {
		// City comes from saved preferences and falls back to "0" when none was selected.
		cityid = getSharedPreferences("selected_city_shared",
				Context.MODE_PRIVATE).getString(
				"selected_city", "0");
		// The coupon type stays empty unless the starting intent carries a "type" extra.
		if(getIntent().getStringExtra("type") != null){
			type = getIntent().getStringExtra("type");
		}
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshGridView) findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);

		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Load-more fires only when scrolling stops with the last item visible, e.g.
					// position 19 of a 20-item grid.
					int position = view.getLastVisiblePosition();
					// 动态加载数据
					if (position == view.getCount() - 1 && !mNoMore) {
						if (mFootView != null) {
							Message message = new Message();
							message.what = 11105;// 加载更多
							message.obj = mFootView;
							mHandler.sendMessage(message);
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});
	}

	/**
	 * With an adapter present this only refreshes the grid; otherwise it builds the adapter after
	 * the first reply and sets footer text from the page info.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else if (mDiscount != null) {
			if (mShopDiscountList != null && mShopDiscountList.size() != 0)
				mListView.setVisibility(View.VISIBLE);
			if (mDiscount != null && mDiscount.mPageInfo != null) {
				// currentPage is the page just loaded. For example, currentPage 2 with totalPage 3
				// gives 2 < 3, so page 3 is offered.
				int currentPage = mDiscount.mPageInfo.currentPage;
				if (currentPage >= mDiscount.mPageInfo.totalPage) {
					mNoMore = true;
				} else {
					mNoMore = false;
				}
			}
				
			mAdapter = new DiscountAdapter(mContext,
					mShopDiscountList, mHandler);
			// The footer is inflated only while the grid is still empty, with its progress bar
			// hidden until a load-more starts.
			if (mListView.getChildCount() == 0) {
				mFootView = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.listview_footer, null);
				ProgressBar pb = (ProgressBar) mFootView
						.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.GONE);
				if (mNoMore) {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
			} else {
				if (mNoMore) {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
			}
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A position equal to the list size (e.g. 10 with 10 coupons) is taken as the load-more
		// slot; smaller positions open that coupon's detail.
		if (position == mShopDiscountList.size() && !mNoMore) {
			if (mFootView != null) {
				Message message = new Message();
				message.what = 11105;// 加载更多
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		} else if (position <= mShopDiscountList.size() - 1) {
			mPosition = position;
			Intent intent = new Intent(mContext, DiscountDetailActivity.class);
			intent.putExtra("shopCoupon", mShopDiscountList.get(position));
			startActivity(intent);
		}
	}

	@Override
	public void onChangeState(
			MyPullToRefreshGridView container, int state) {
		// The last-updated label is refreshed on every state change, not only while loading.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		case MyPullToRefreshGridView.STATE_LOADING:// 正在刷新
			mHandler.sendEmptyMessage(11117);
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
		if (mAdapter != null)
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 11117:// 下拉刷新
				// A second pull while a request runs just ends the pull animation and starts
				// nothing.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
					return;
				}
				mIsRefreshing = true;
				getList(502);
				break;
			case 11118:// 刷新完成
				// Final message of both refresh and load-more, so the flag is cleared here for
				// both.
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11105:// 加载更多
				// A load-more while a request is still running is dropped, so the same page is not
				// requested twice; 11118 clears the flag.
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
				more.setText(mContext
						.getString(R.string.add_more_loading));
				getList(503);
				break;
			case 11106:// 更新本地列表
				// Resets the footer after a load-more: spinner hidden, then text chosen by
				// mNoMore.
				if (mFootView != null) {
					ProgressBar pro = (ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar);
					pro.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
				}
				if (mNoMore) {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView)mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11112:// 显示等待对话框
				showProgressDialog((String) msg.obj);
				break;
			case 11113:// 关闭等待对话框
				hideProgressDialog();
				updateListView();
				break;
			case 11306:// 网络错误
				hideProgressDialog();
				Toast.makeText(mContext,
						R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case 11818:// 错误代码
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// An empty message (sent when the reply is null) falls back to the generic load
				// error text.
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext,
							R.string.load_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext,
							error_Detail, Toast.LENGTH_LONG).show();
				}
				break;
			case 11307:// 超时
				hideProgressDialog();
				String timeoutCode = (String) msg.obj;
				// Without a given text the timeout string is shown.
				if (timeoutCode == null || timeoutCode.equals("")) {
					timeoutCode = mContext
							.getString(R.string.timeout);
				}
				Toast.makeText(mContext,
						timeoutCode, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	/** 广播接收器是否已注册 */
	private boolean mIsRegisterReceiver = false;
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sort order and category change only when the matching extra is present; then a full
			// refresh reloads page 1 with the new filters.
			if (action.equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_DISCOUNT_LIST")) {
				if(intent.getStringExtra("orderType") != null)
					orderType = intent.getStringExtra("orderType");
				if(intent.getStringExtra("categoryid") != null)
					categoryid = intent.getStringExtra("categoryid");
				mContainer.clickrefresh();
			}
		}
	};

	/**
	 * 获取列表数据
	 * 
	 * @param loadType
	 *            请求类型 在联网完成后说明UI的更新处理情况
	 */
	private void getList(final int loadType) {
		// The outer thread keeps the network check off the UI thread; the inner thread does the
		// request.
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (BusCommon
						.verifyNetwork(mContext)) {
					// 在子线程中处理网络请求
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								// Types 501 and 502 both start from page 1; 503 continues from the
								// last loaded page.
								int loadCurrentPage = 1;
								switch (loadType) {
								case 501:// 进入页面加载
								case 502:// 刷新加载
									loadCurrentPage = 1;
									break;
								case 503:// 加载更多
									if (mDiscount != null
											&& mDiscount.mPageInfo != null) {
										// E.g. currentPage 2 and totalPage 3 request page 3, and 3
										// >= 3 marks no more pages; a successful reply recomputes
										// the flag below.
										loadCurrentPage = mDiscount.mPageInfo.currentPage + 1;
										if (loadCurrentPage >= mDiscount.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								default:
									break;
								}
								// Only a successful reply replaces mDiscount, so the next load-more asks for the
								// page after the last one shown.
								ShopDiscountList discount = BusCommon
										.getFimilarInfo().getDiscountList(cityid, categoryid, orderType, loadCurrentPage, type, macIdList.replace(":", ""));
								if (discount != null) {
									if (discount.mState != null
											&& discount.mState.code == 0) {// 返回代码正确才对界面显示
										if (discount.mPageInfo != null) {
											if (loadCurrentPage >= discount.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											// A reply without page info is treated as the last
											// page.
											mNoMore = true;
										}
										// Refresh and first load replace the list; load-more (503)
										// appends to it. The list is changed on the UI thread, before
										// the finishing message below updates the grid.
										mDiscount = discount;
										FeatureFunction.postPage(mHandler, mShopDiscountList,
												discount.mShopDiscountList, loadType == 503);
									} else {
										// A reply with a non-zero code shows the server's errorMsg
										// if it has one, else the generic load error.
										Message msg = new Message();
										msg.what = 11818;
										if (discount.mState != null
												&& discount.mState.errorMsg != null
												&& !discount.mState.errorMsg
														.equals("")) {
											msg.obj = discount.mState.errorMsg;
										} else {
											msg.obj = mContext
													.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
								} else {
									mHandler.sendEmptyMessage(11818);
								}
							} catch (BusException e) {
								// A BusException is reported as a timeout; the finishing message
								// is still sent below, so the refresh flags and footer reset.
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext
										.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}

							// 通知线程执行完成 UI必须在主线程更新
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
						}
					};
					thread.start();
				} else {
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
					// Without a network no request is made: the same finishing messages are sent
					// so the UI state resets, followed by the network error toast.
					mHandler.sendEmptyMessage(11306);
				}
			}
		};
		thread.start();
	}
}
