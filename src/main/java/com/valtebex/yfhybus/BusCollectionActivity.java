/*
 * Shows the user's saved bus lines in a pull-to-refresh list with paged "load more" and an edit
 * mode for removing entries. Background threads fetch pages or cancel a favorite and report back
 * only through messages to mHandler, which updates views, the adapter and the flags on the main
 * thread. mIsRefreshing, mNoMore and mBusLineNear are shared between those threads and the
 * handler, and the page count in mBusLineNear decides the next page to request. A broadcast
 * receiver, registered in onCreate and released in onDestroy, turns refresh and delete broadcasts
 * into a reload or a cancel request.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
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

import com.valtebex.yfhybus.adapter.BusNearAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusLineNearList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏线路页面
 */
public class BusCollectionActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,
		MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {
	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	private BusNearAdapter mAdapter;
	private RelativeLayout mLeftLayout;
	private RelativeLayout mSearchLayout;
	private LinearLayout mFootView;
	private TextView mRefreshViewLastUpdated;

	private static final int CATEGORY_REQUEST = 161712;

	private BusLineNearList mBusLineNear;
	/**
	 * Blocks a second pull-to-refresh or load-more request while one is running; only message
	 * 11118 clears it.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * True once the last fetched page has reached the total page count; this stops load-more
	 * requests and switches the footer text.
	 */
	private boolean mNoMore = false;
	private List<BusLineNear> mBusLineNearList = new ArrayList<BusLineNear>();

	/**
	 * 点击的列表项position
	 */
	private int mPosition = -1;
	/**
	 * Index of the row being removed; the cancel-success handler removes this index, so it must
	 * stay unchanged until that message arrives.
	 */
	private int mDeletePos = -1;

	public String mUid = "";
	public String categoryid = "0";

	public static final String ACTION_REFRESH_FAVORITE_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST";
	public static final String ACTION_DELETE_COLLECTION_LIST = "com.valtebex.yfhybus.intent.action.action_delete_collection_list";

	private boolean mIsRegisterReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baodian_layout);
		mContext = this;
		initComponent();
		// 注册收藏列表刷新、删除广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DELETE_COLLECTION_LIST);
		filter.addAction(ACTION_REFRESH_FAVORITE_LIST);
		// Registered before the first load so that refresh or delete broadcasts sent during
		// loading are not missed; the flag lets onDestroy unregister only what was registered.
		registerReceiver(mReceiver, filter);
		mIsRegisterReceiver = true;
		// The list is fetched only from the 11117 and 11105 handler cases, so the first load
		// depends on this container call reaching onChangeState with STATE_LOADING.
		mContainer.clickrefresh();
	}

	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		setRightText(R.drawable.back_btn, mContext.getString(R.string.edit),
				mContext.getString(R.string.collection));
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setBackgroundResource(R.drawable.confirm_btn);
		mRightTextBtn.setPadding(25, 10, 25, 10);
		mRightTextBtn.setOnClickListener(this);

		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// 加载更多
						if (!mNoMore && mFootView != null) {
							Message message = new Message();
							message.what = 11105;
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
	 * Shows a progress dialog, then asks the server on a worker thread to drop the line at pos and
	 * reports the outcome as a handler message.
	 */
	private void cancelFavorite(final int pos) {
		Message message = new Message();
		message.what = 11112;
		message.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(message);
		new Thread() {
			@Override
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					try {
						// The "2" argument marks a cancel request; the lineID is read on the
						// worker thread, so the list must not shrink before this call.
						AppState state = BusCommon.getFimilarInfo()
								.addFavorite(
										"2", mBusLineNearList.get(pos).lineID);
						if (state != null && state.code == 0) {
							mHandler.sendEmptyMessage(BusDetailActivity.CANCEL_FAVORITE_SUCCESS);
						} else {
							Message message = new Message();
							message.what = 11818;
							// An empty error message is not passed on, which makes case 11818 fall
							// back to the generic load error text.
							if (state != null && state.errorMsg != null
									&& !state.errorMsg.equals("")) {
								message.obj = state.errorMsg;
							}
							mHandler.sendMessage(message);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 11307;
						message.obj = mContext
								.getString(R.string.timeout);
						mHandler.sendMessage(message);
					}
				} else {
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11306: // 网络不可用
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11307: // 请求超时
				hideProgressDialog();
				String msgStr = (String) msg.obj;
				// Falls back to the timeout text whenever the sender gave no message.
				if (msgStr == null || msgStr.equals("")) {
					msgStr = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
				break;
			case 11818: // 加载出错
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case BusDetailActivity.CANCEL_FAVORITE_SUCCESS: // 取消收藏成功
				hideProgressDialog();
				// The bounds check guards against the list having been replaced by a reload
				// between the delete broadcast and this reply.
				if (mDeletePos >= 0 && mDeletePos < mBusLineNearList.size()) {
					mBusLineNearList.remove(mDeletePos);
				}
				mAdapter.notifyDataSetChanged();
				// 刷新线路列表
				mContext.sendBroadcast(new Intent(
						"com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
				break;
			case 11113:
				hideProgressDialog();
				updateListView();
				break;
			case 11117: // 下拉刷新
				// A pull that arrives while a load is still running only closes the refresh
				// header; it starts no second request.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getList(502);
				}
				break;
			case 11118: // 刷新结束
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11105: // 加载更多
				// 正在加载时不再请求同一页，11118 清除标志
				if (mIsRefreshing) {
					break;
				}
				// Set here, before the request starts, so that scrolling idle again at the bottom
				// cannot queue the same page twice.
				mIsRefreshing = true;
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView
						.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView
						.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));
				getList(503);
				break;
			case 11106: // 加载更多结束
				if (mFootView != null) {
					ProgressBar pb1 = (ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar);
					pb1.setVisibility(View.GONE);
					TextView more1 = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					more1.setText(R.string.add_more);
				}
				// Runs after the footer reset above, so the final text reflects the updated
				// mNoMore and overrides the plain "load more" label.
				if (mNoMore) {
					// 没有数据
					((TextView) mFootView
							.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView
							.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11112: // 显示进度框
				showProgressDialog((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * The first call after data arrives builds the adapter and the single footer and attaches
	 * them; every later call only notifies the adapter, which shares mBusLineNearList.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else {
			if (mBusLineNear != null) {
				if (mBusLineNearList != null && mBusLineNearList.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				}
				if (mBusLineNear != null && mBusLineNear.mPageInfo != null) {
					int page = mBusLineNear.mPageInfo.currentPage;
					// For example currentPage 3 and totalPage 3 gives no more data, while
					// currentPage 2 of 3 leaves load-more enabled.
					if (page >= mBusLineNear.mPageInfo.totalPage) {
						mNoMore = true;
					} else {
						mNoMore = false;
					}
				}
				mAdapter = new BusNearAdapter(mContext, mBusLineNearList);
				mAdapter.setType(1);
				// 当footview个数为0时，才添加，否则加入多个“加载更多”
				if (mListView.getFooterViewsCount() == 0) {
					mFootView = (LinearLayout) LayoutInflater.from(this)
							.inflate(R.layout.listview_footer, null);
					((ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar))
							.setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
					if (mNoMore) {
						((TextView) mFootView
								.findViewById(R.id.hometab_footer_text))
								.setText(mContext
										.getString(R.string.no_more_data));
					} else {
						((TextView) mFootView
								.findViewById(R.id.hometab_footer_text))
								.setText(mContext.getString(R.string.add_more));
					}
				} else {
					if (mNoMore) {
						((TextView) mFootView
								.findViewById(R.id.hometab_footer_text))
								.setText(mContext
										.getString(R.string.no_more_data));
					} else {
						((TextView) mFootView
								.findViewById(R.id.hometab_footer_text))
								.setText(mContext.getString(R.string.add_more));
					}
				}
				// setAdapter comes after addFooterView so the footer is in place when the adapter
				// is attached.
				mListView.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer row follows the items, so its position equals the item count.
		if (position == mBusLineNearList.size()) { // 点击添加更多后的时候
			if (!mNoMore && mFootView != null) {
				Message message = new Message();
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		} else {
			if (position <= mBusLineNearList.size() - 1) {
				mPosition = position;
				// Rows in this list are all saved lines, so the copy passed to the detail screen
				// is marked as a favorite first.
				mBusLineNearList.get(position).isFavorite = "1";
				Intent intent = new Intent(mContext, BusDetailActivity.class);
				intent.putExtra("busLineNear", mBusLineNearList.get(position));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView view, int state) {
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		case MyPullToRefreshListView.STATE_LOADING: // 刷新状态
			mHandler.sendEmptyMessage(11117);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:// 返回按钮
			finish();
			break;
		case R.id.right_text_btn:
			// Edit mode is inferred from the button label: "edit" switches the adapter into delete
			// mode and relabels the button "complete", and the other label switches back.
			if (mRightTextBtn.getText().toString().trim()
					.equals(mContext.getString(R.string.edit))) {
				mRightTextBtn.setText(mContext.getString(R.string.complete));
				if (mAdapter != null) {
					mAdapter.setIsDelete(true);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				mRightTextBtn.setText(mContext.getString(R.string.edit));
				if (mAdapter != null) {
					mAdapter.setIsDelete(false);
					mAdapter.notifyDataSetChanged();
				}
			}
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
			// The adapter's image buffer is freed only when an adapter exists, meaning at least
			// one load has succeeded.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}

	/**
	 * Load types: 501 is default, 502 is pull-to-refresh (page 1), and 503 is load more (next
	 * page). The outer thread checks the network and the inner one performs the request. After
	 * success, failure or a timeout, the matching end messages are always sent.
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
								int page = 1;
								switch (loadType) {
								case 501: // 默认加载
								case 502: // 下拉刷新
									page = 1;
									break;
								case 503: // 加载更多
									if (mBusLineNear != null
											&& mBusLineNear.mPageInfo != null) {
										// For example, currentPage 1 with totalPage 3 requests
										// page 2 and keeps load-more enabled; when mBusLineNear is
										// null the request falls back to page 1.
										page = mBusLineNear.mPageInfo.currentPage + 1;
										if (page >= mBusLineNear.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								}
								// 只有成功的结果才替换 mBusLineNear，下一次加载更多按最后显示的一页计算
								BusLineNearList busLineNearList = BusCommon.getFimilarInfo()
										.getCollectionList(page);
								if (busLineNearList != null) {
									if (busLineNearList.mState != null
											&& busLineNearList.mState.code == 0) {
										if (busLineNearList.mPageInfo != null) {
											// Page-end check on the returned page: page 3 of 3
											// marks no more data.
											if (page >= busLineNearList.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											// 数据出错（无PageInfo),视为无更多数据
											mNoMore = true;
										}
										// 列表在主线程中更新，先于下面的结束消息
										mBusLineNear = busLineNearList;
										FeatureFunction.postPage(mHandler, mBusLineNearList,
												busLineNearList.mBusLineNearList, loadType == 503);
									} else {
										Message msg = new Message();
										msg.what = 11818;
										if (busLineNearList.mState != null
												&& busLineNearList.mState.errorMsg != null
												&& !busLineNearList.mState.errorMsg
														.equals("")) {
											msg.obj = busLineNearList.mState.errorMsg;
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
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext
										.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								break;
							// 503 has no break, so it sends 11106 to reset the footer and then
							// 11118, which clears mIsRefreshing for load-more as well.
							case 503:
								mHandler.sendEmptyMessage(11106);
							case 502:
								mHandler.sendEmptyMessage(11118);
								break;
							}
						}
					}.start();
				} else {
					// The same end messages are sent without a network, so the refresh header
					// closes and mIsRefreshing is cleared before the network error toast.
					switch (loadType) {
					case 501:
						mHandler.sendEmptyMessage(11113);
						break;
					case 503:
						mHandler.sendEmptyMessage(11106);
					case 502:
						mHandler.sendEmptyMessage(11118);
						break;
					}
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();
	}

	/**
	 * 监听广播
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A refresh broadcast reloads through the container, just as a user pull does.
			if (action.equals(ACTION_REFRESH_FAVORITE_LIST)) {
				mContainer.clickrefresh();
			} else if (action.equals(ACTION_DELETE_COLLECTION_LIST)) {
				int pos = intent.getIntExtra("pos", -1);
				// Positions from the sender are checked against the current list; out-of-range or
				// missing ones (default -1) are ignored.
				if (pos < 0 || pos >= mBusLineNearList.size()) {
					return;
				}
				mDeletePos = pos;
				cancelFavorite(mDeletePos);
			}
		}
	};

	/**
	 * 分类选择结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CATEGORY_REQUEST:
			// 当设置成功后才更新
			if (resultCode == Activity.RESULT_OK) {
				BaseEntity selectCategory = (BaseEntity) data
						.getSerializableExtra("category");
				if (selectCategory != null
						&& !selectCategory.id.equals(categoryid)) {
					this.categoryid = selectCategory.id;
					mContainer.clickrefresh();
				}
			}
			break;

		}
	}

}
