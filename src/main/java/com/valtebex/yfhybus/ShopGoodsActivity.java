/*
 * Shows one shop, passed in the intent as a DiscountShop, with its header details and a paged list
 * of its goods loaded from the server. Loads run on background threads in getList and report back
 * to mHandler through numeric message codes. The handler then updates the footer, the adapter and
 * the flags mIsRefreshing and mNoMore, which the loading threads also read or set. A
 * pull-to-refresh, scrolling to the footer or tapping it starts a load, and tapping a good opens
 * its detail. Tapping the collection area calls addOrCancelVip, and the icon and shop.isMember
 * change only after the server reports success.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.ShopGoodsAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.ShopGoods;
import com.valtebex.yfhybus.entity.ShopGoodsList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 商家商品列表
 *
 */
public class ShopGoodsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {
	/** 刷新评论数目的广播 */
	public static final String ACTION_REFRESH_COMMENT_COUNT = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_COMMENT_COUNT";

	/**
	 * Request code checked in onActivityResult; a RESULT_OK result for it starts a fresh
	 * pull-to-refresh load through the container.
	 */
	private static final int PUBLISH_REFRESH = 54131;
	/**
	 * Handler code posted by addOrCancelVip when the server returns code 0; the handler then flips
	 * shop.isMember and the icon.
	 */
	private static final int OPERATE_SUCCESS = 54132;
	/** 操作时，操作不成功、提示操作结果信息 */
	private static final int OPERATE_FAILED = 54133;
	/** 图片加载类 */
	private ImageLoader mImageLoader = new ImageLoader();
	/** 是否正在下拉刷新中 */
	private boolean mIsRefreshing = false;
	/** 是否没有更多数据 */
	private boolean mNoMore = true;
	/** 列表数据绑定 */
	private ShopGoodsAdapter mAdapter;
	/**
	 * The same list object is passed to the adapter in updateListView and filled by
	 * FeatureFunction.postPage in getList.
	 */
	private List<ShopGoods> mShopGoodsList = new ArrayList<ShopGoods>();
	/**
	 * Last successful server response; its mPageInfo decides which page a load-more asks for and
	 * whether more pages exist.
	 */
	private ShopGoodsList mShopGoods;
	/**
	 * Footer row inflated once in updateListView and null until then, which is why both load-more
	 * triggers check it.
	 */
	private LinearLayout mFootView;
	/** 刷新块 */
	private MyPullToRefreshListView mContainer;
	private TextView mRefreshViewLastUpdated;
	private ListView mListView;
	/** 记录当前被选中的position */
	private int mPosition = -1;
	/** 标识是否已经注册刷新Receiver */
	private boolean mIsRegisterReceiver = false;

	private TextView mShopName;
	private TextView mOpenTime;
	private ImageView mShopHead;
	private LinearLayout mCollectionLayout;
	private ImageView mConcernView;
	private LinearLayout mCommentLayout;
	/**
	 * Shop read from the intent extra "shop"; isMember 0 means not collected, and that value picks
	 * both the icon and the operation a collection tap sends.
	 */
	private DiscountShop shop;
	private RatingBar shopLevelBar;
	/**
	 * Operation code of the last collection tap: "1" when the shop was not collected, "0"
	 * otherwise.
	 */
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_shop_layout);
		this.mContext = this;
		initComponent();
		mIsRegisterReceiver = true;
		// Must run after initComponent, because mContainer is only assigned there.
		mContainer.clickrefresh();

	}

	/** 初始化组件 */
	private void initComponent() {
		shop = (DiscountShop) getIntent().getSerializableExtra("shop");
		String title = "";
		if (!TextUtils.isEmpty(shop.nickname)) {
			title = shop.nickname;
			
		}
		setTitleContent(R.drawable.back_btn, R.drawable.more_btn,title);
		mLeftBtn.setOnClickListener(this);
		mShopName = (TextView) findViewById(R.id.shop_name);
		mOpenTime = (TextView) findViewById(R.id.open_time);
		mShopHead = (ImageView) findViewById(R.id.header);
		mShopHead.setOnClickListener(this);
		mCollectionLayout = (LinearLayout) findViewById(R.id.collection_layout);
		mCollectionLayout.setOnClickListener(this);
		mCommentLayout = (LinearLayout) findViewById(R.id.comment_layout);
		mCommentLayout.setOnClickListener(this);
		mConcernView = (ImageView) findViewById(R.id.collection_icon);
		shopLevelBar = (RatingBar) findViewById(R.id.shop_ratingbar);
		shopLevelBar.setIsIndicator(true);
		if(shop != null){
			try {
				// shoplevel is text; a value that does not parse as a float leaves the bar at its
				// default rating instead of failing the screen.
				shopLevelBar.setRating(Float.parseFloat(shop.shoplevel));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// isMember 0 shows the not-collected icon; any other value shows the collected one.
			if(shop.isMember == 0){
				mConcernView.setImageResource(R.drawable.shop_collection_n);
			}else {
				mConcernView.setImageResource(R.drawable.shop_collection_d);
			}
			if(!TextUtils.isEmpty(shop.nickname)){
				mShopName.setText(shop.nickname);

			}
			if(!TextUtils.isEmpty(shop.shopTime)){
				mOpenTime.setText(shop.shopTime);
			}
			
			
			if(!TextUtils.isEmpty(shop.headimg)){
				mImageLoader.getBitmap(mContext, mShopHead, null, shop.headimg, 0, false, true);
			}else {
				mShopHead.setImageResource(R.drawable.default_header);
			}
		}
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		mListView.setDivider(null);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount counts the footer row as well, so this holds once the very last
					// row, the footer when present, is on screen.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// Posts the same 11105 message as a footer tap, so both triggers share the
						// loading guard in the handler.
						if (!mNoMore && mFootView != null) {
							Message message = new Message();
							// 加载更多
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

	/** 刷新列表数据 */
	private void updateListView() {

		// Once the adapter exists only a redraw is needed, because getList has already changed the
		// list and mNoMore; the page, adapter and footer setup below runs on the first fill only.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else if (mShopGoods != null) {
			if (mShopGoodsList != null && mShopGoodsList.size() != 0) {
				mListView.setVisibility(View.VISIBLE);
			}

			if (mShopGoods != null && mShopGoods.mPageInfo != null) {
				// mPageInfo.currentPage is the last page loaded. For example, currentPage 2 and
				// totalPage 3 leave page 3 to load.
				int currentPage = mShopGoods.mPageInfo.currentPage;
				if (currentPage >= mShopGoods.mPageInfo.totalPage) {
					mNoMore = true;
				} else {
					mNoMore = false;
				}
			}

			mAdapter = new ShopGoodsAdapter(mContext, mShopGoodsList, null);
			// The footer is inflated and added only when the list has none, with its progress bar
			// hidden; its text tells whether another page can be loaded.
			if (mListView.getFooterViewsCount() == 0) {

				mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.listview_footer, null);
				ProgressBar progress = ((ProgressBar) mFootView
						.findViewById(R.id.hometab_addmore_progressbar));
				progress.setVisibility(View.GONE);
				mListView.addFooterView(mFootView);

				if (mNoMore) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.add_more));
				}
			} else {
				if (mNoMore) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.add_more));
				}
			}
			mListView.setAdapter(mAdapter);
		}
	}

	/** Item点击事件 ，进入商品详情*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row follows the last good, so the position equals the list size only for it;
		// with 10 goods the footer is position 10 and starts a load-more instead of opening a
		// detail.
		if (position == mShopGoodsList.size()) {
			if (!mNoMore && mFootView != null) {
				Message message = new Message();
				// 加载更多
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
			return;
		}
		mPosition = position;
		Intent intent = new Intent(mContext,GoodsDetailActivity.class);
		intent.putExtra("goods", mShopGoodsList.get(position));
		startActivity(intent);

	}

	

	/** 下拉刷新该表状态 */
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// Every state change stamps the time label, not only a finished refresh.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		// 正在刷新
		case MyPullToRefreshListView.STATE_LOADING:
			// Only the loading state is acted on; in the handler, 11117 starts a request, or just
			// closes the pull if one is already running.
			mHandler.sendEmptyMessage(11117);
			break;
		}
	}

	

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.header:
			Intent userIntent = new Intent(mContext, ShopUserInfoActivity.class);
			userIntent.putExtra("shop", shop);
			startActivity(userIntent);
			break;
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			showMoreDialog(mContext);
			break;
		case R.id.collection_layout:
			// Sends "1" to add when not collected and "0" to cancel otherwise; shop.isMember
			// itself changes only in the OPERATE_SUCCESS case of the handler.
			if(shop.isMember ==0){
				type = "1";
				addOrCancelVip(type);
			}else {
				type = "0";
				addOrCancelVip(type);
			}
			
			break;
		case R.id.comment_layout:
			Intent commentIntent = new Intent(mContext,CommentListActivity.class);
			commentIntent.putExtra("shop", shop);
			startActivity(commentIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mShopGoodsList != null) {
			for (int i = 0; i < mShopGoodsList.size(); i++) {
			}
		}

		if (mAdapter != null) {
			// Releases the bitmaps the adapter buffered for the goods rows.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}

	}

	/** 获取列表信息
	 * @param loadType 501 刷新列表，502 下拉刷新，503 加载更多 */
	private void getList(final int loadType) {
		// The outer thread runs the network check off the main thread, and the request runs on a
		// second thread that it starts.
		new Thread() {
			public void run() {

				if (BusCommon.verifyNetwork(mContext)) {

					new Thread() {
						public void run() {

							try {
								// Load type picks the page: 501 and 502 restart at page 1, and 503
								// asks for the page after the last one shown; currentPage 2 with
								// totalPage 3 requests page 3 and marks it as the last.
								int currentPage = 1;
								switch (loadType) {
								case 501:
								case 502:
									currentPage = 1;
									break;
								case 503:
									if (mShopGoods != null
											&& mShopGoods.mPageInfo != null) {
										currentPage = mShopGoods.mPageInfo.currentPage + 1;
										if (currentPage >= mShopGoods.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								}

								// Only a successful response replaces mShopGoods, so the next 503
								// reads the page info of the last page shown.
								ShopGoodsList goodsList = BusCommon.getFimilarInfo().getShopGoodsList(shop.shopID, currentPage);
								if (goodsList != null) {
									// The result status is read from the static
									// ShopGoodsList.mState, not from the returned object; code 0
									// means success.
									if (ShopGoodsList.mState != null
											&& ShopGoodsList.mState.code == 0) {
										mShopGoods = goodsList;
										if (mShopGoods.mPageInfo != null) {
											if (currentPage >= mShopGoods.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											// With no page info there is no way to page further,
											// so load-more stops.
											mNoMore = true;
										}

										// Any refresh replaces the list contents; only load-more
										// appends to them. The adapter's list changes on the main
										// thread, before the completion message.
										FeatureFunction.postPage(mHandler, mShopGoodsList,
												goodsList.mShopGoodsList, loadType == 503);
									} else {
										// The server's error text goes to the handler when
										// present, otherwise the generic load_error text.
										Message msg = new Message();
										msg.what = 11818;
										if (ShopGoodsList.mState != null
												&& ShopGoodsList.mState.errorMsg != null
												&& !ShopGoodsList.mState.errorMsg.equals("")) {
											msg.obj = ShopGoodsList.mState.errorMsg;
										} else {
											msg.obj = mContext
													.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
								} else {
									// A null response posts 11818 with no text, so the handler
									// shows load_error.
									mHandler.sendEmptyMessage(11818);
								}
							} catch (BusException e) {
								e.printStackTrace();
								Message msg = new Message();

								// Any BusException is reported to the user as a timeout.
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							// Completion messages follow success and failure alike, so the flags
							// and footer are always reset. Case 503 falls through from 11106 to
							// 11118: the footer is restored, then the 11118 case clears
							// mIsRefreshing and ends the pull. Case 501 sends only 11113.
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);

								break;

							// 加载更多，恢复底部显示
							case 503:
								mHandler.sendEmptyMessage(11106);

							// 下拉刷新整个列表
							case 502:
								mHandler.sendEmptyMessage(11118);

								break;
							}
						};
					}.start();
				} else {
					// With no network the same completion messages are sent, followed by the
					// network error toast.
					switch (loadType) {
					case 501:
						mHandler.sendEmptyMessage(11113);

						break;

					// 加载更多，恢复底部显示
					case 503:
						mHandler.sendEmptyMessage(11106);

					// 下拉刷新整个列表
					case 502:
						mHandler.sendEmptyMessage(11118);

						break;
					}
					mHandler.sendEmptyMessage(11306);
				}
			};
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PUBLISH_REFRESH:
			if (resultCode == Activity.RESULT_OK) {
				mContainer.clickrefresh();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Main-thread handler that every background result passes through: 11113 and 11118 end a
	 * refresh, 11106 ends a load-more, 11105 and 11117 start loads, 11818, 11306 and 11307 report
	 * errors, and 11112 shows the progress dialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// 刷新列表结束
			case 11113:
				hideProgressDialog();
				updateListView();
				break;
			// 加载出错
			case 11818:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;

				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();

				} else {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				}

				break;
			// 网络不可用
			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			// 请求超时
			case 11307: {
				hideProgressDialog();
				String message = (String) msg.obj;
				if (message == null || message.equals("")) {
					message = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
				break;
			// 加载更多结束
			case 11106:
				if (mFootView != null) {
					ProgressBar progress = ((ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar));
					progress.setVisibility(View.GONE);
					TextView more = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);
					more.setText(R.string.add_more);
				}
				// The footer text ends as no_more_data or add_more, depending on the mNoMore value
				// that getList set before sending this.
				if (mNoMore) {
					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.no_more_data));
				} else {

					((TextView) mFootView.findViewById(R.id.hometab_footer_text))
							.setText(mContext.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				break;

			// 开始下拉刷新
			case 11117:
				// A pull while a request is running only closes the pull indicator and starts
				// nothing.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
				
					getList(502);

				}
				break;

			// 下拉刷新结束
			case 11118:
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11105: {
				// A load-more while a request is still running is dropped, so the same page is not
				// requested twice; 11118 clears the flag.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				// 将底部显示状态设置为加载中
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar progress = ((ProgressBar) footView
						.findViewById(R.id.hometab_addmore_progressbar));
				progress.setVisibility(View.VISIBLE);

				TextView more = (TextView) footView
						.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));
				getList(503);
			}
				break;

			case OPERATE_SUCCESS:
				// 成功操作
				hideProgressDialog();
				// isMember still holds the state from before the tap, so 0 here means the add
				// succeeded; the field and icon are flipped to match.
				if(shop.isMember == 0){
					shop.isMember = 1;

					mConcernView.setImageResource(R.drawable.shop_collection_d);
					Toast.makeText(mContext,
							mContext.getString(R.string.add_favorite_success),
							Toast.LENGTH_SHORT).show();
				}else {
					shop.isMember = 0;
					mConcernView.setImageResource(R.drawable.shop_collection_n);
					Toast.makeText(mContext,mContext.getString(R.string.cancel_favorite_success), Toast.LENGTH_SHORT).show();

				}
				sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST"));

				break;
			case OPERATE_FAILED:
				// 操作失败
				hideProgressDialog();
				// isMember is unchanged on failure, so it still tells which operation failed.
				if(shop.isMember == 0){
					Toast.makeText(mContext, 
							mContext.getString(R.string.add_favorite_failed),Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(mContext,mContext.getString(R.string.cancel_favorite_failed), Toast.LENGTH_SHORT).show();

				}
				break;
			
			// 显示进度对话框
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	/** 添加或者删除会员 */
	private void addOrCancelVip(final String type) {
		// The progress dialog is shown through the handler before the request thread starts; each
		// outcome below posts a code whose handler case hides it again.
		Message message = new Message();
		message.what = 11112;
		message.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(message);
		new Thread() {
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					AppState appState;
					try {
						appState = BusCommon.getFimilarInfo().addOrCancelVip(shop.shopID, type);
						// Code 0 means success; otherwise the server's error text, or
						// add_zan_failed when there is none, is attached.
						if (appState != null && appState.code == 0) {
							mHandler.sendEmptyMessage(OPERATE_SUCCESS);
						} else {
							Message message = new Message();
							message.what = OPERATE_FAILED;
							if (appState != null && appState.errorMsg != null
									&& !appState.errorMsg.equals("")) {
								message.obj = appState.errorMsg;
							} else {
								message.obj = mContext
										.getString(R.string.add_zan_failed);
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
	
	
	
	/** 显示更多操作对话框 */
	private void showMoreDialog(Context context) {
		// Bottom sheet built from the choose_picture_dialog layout, with its camera and gallery
		// buttons relabelled as shop description and goods list.
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.choose_picture_dialog, null);
		// A minimum width far beyond any screen makes the layout stretch to the dialog's full
		// width.
		layout.setMinimumWidth(10000);
		final Button desBtn = (Button) layout.findViewById(R.id.camera);
		final Button goodsBtn = (Button) layout.findViewById(R.id.gallery);
		final Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
		desBtn.setText(mContext.getString(R.string.shop_description));
		goodsBtn.setText(mContext.getString(R.string.goods_list));
		cancelBtn.setText(mContext.getString(R.string.cancel));
		/** 商店描述按钮*/
		desBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				Intent infoIntent = new Intent(mContext, ShopInfoActivity.class);
				// The shop info screen receives only the shop ID, not the whole shop.
				infoIntent.putExtra("shopID", shop.shopID);
				startActivity(infoIntent);
			}
		});
		/** 商品列表按钮*/
		goodsBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				 // This screen already shows the goods list, so the button only closes the dialog.
				 dlg.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// Anchors the dialog window to the bottom of the screen; onWindowAttributesChanged applies
		// the changed attributes.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();

	}


}
