/*
 * Shows one shop's header (name, hours, avatar, rating, favourite state) above a pull-to-refresh
 * list of its coupons, and lets the user open details, toggle the favourite and page through more
 * coupons. Loads run on background threads that only post numbered messages to mHandler, and all
 * UI changes happen in that handler on the main thread. mIsRefreshing lets only one list request
 * run at a time. mShopDiscount keeps the last successful response, and its page info decides the
 * next page number and whether the footer offers more. A favourite toggle or a comment-count
 * broadcast makes the activity broadcast a shop-list refresh action.
 */
package com.valtebex.yfhybus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.valtebex.yfhybus.adapter.DiscountAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.ShopCoupon;
import com.valtebex.yfhybus.entity.ShopDiscountList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ShopDiscountActivity extends BaseActivity implements AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener,  View.OnClickListener
{
	/**
	 * The receiver registered in onCreate listens for this action and answers it by broadcasting
	 * the shop-list refresh action.
	 */
	public static final String ACTION_REFRESH_COMMENT_COUNT = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_COMMENT_COUNT";
	/**
	 * Request code checked in onActivityResult; a RESULT_OK answer to it starts a fresh list
	 * refresh.
	 */
	private static final int PUBLISH_REFRESH = 54131;
	
	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	private TextView mRefreshViewLastUpdated;
	private LinearLayout mFootView, mCommentLayout;
	/**
	 * Set when a refresh or load-more is dispatched and cleared only by message 11118, so
	 * overlapping requests are dropped.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Starts true, so neither the scroll listener nor a footer click can ask for another page
	 * before the first response sets it.
	 */
	private boolean mNoMore = true;
	private LinearLayout mCollectionLayout;
	
	private DiscountAdapter mAdapter;
	/**
	 * Last successful response; its mPageInfo.currentPage is the base for the next load-more page.
	 */
	private ShopDiscountList mShopDiscount;
	private ImageLoader mImageLoader = new ImageLoader();
	/**
	 * The one list passed to the adapter; later pages are put into it rather than into a new list,
	 * so notifyDataSetChanged is enough.
	 */
	private List<ShopCoupon> mShopDiscountList = new ArrayList<ShopCoupon>();

	private DiscountShop shop;//商家对象
	private TextView mShopName;//商店名
	private ImageView  mConcernView; //关注状态 
	private TextView mOpenTime;//营业时间
	private ImageView  mShopHead;//商家头像
	private RatingBar shopLevelBar;//商家等级
	private String type = "";//1:收藏，0：取消收藏
	private int mPosition = -1;
	private boolean mIsRegisterReceiver = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initComponent must run before the receiver and the refresh, because it assigns
		// mContainer, which clickrefresh uses.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_shop_layout);
		mContext = this;
		initComponent();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_COMMENT_COUNT);
		registerReceiver(mReceiver, filter);
		// Recorded so onDestroy unregisters only a receiver that was actually registered.
		mIsRegisterReceiver = true;
		
		// The first page is requested through the container's refresh; getList is reached when the
		// container reports STATE_LOADING in onChangeState.
		mContainer.clickrefresh();
	}
	
	private void initComponent()
	{
		// May be null when the intent carries no "shop" extra; the header fill below and addSee
		// both check for that.
		shop = (DiscountShop) getIntent().getSerializableExtra("shop");
		
		String title = mContext.getString(R.string.ad_list);
		setRightText(R.drawable.back_btn, mContext.getString(R.string.goods_list), title);
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		
		mShopName = (TextView)findViewById(R.id.shop_name);
		mOpenTime = (TextView)findViewById(R.id.open_time);
		mShopHead = (ImageView)findViewById(R.id.header);
		mShopHead.setOnClickListener(this);
		
		mCollectionLayout = (LinearLayout)findViewById(R.id.collection_layout);
		mCollectionLayout.setOnClickListener(this);
		
		mCommentLayout = (LinearLayout)findViewById(R.id.comment_layout);
		mCommentLayout.setOnClickListener(this);

		
		
		mConcernView = (ImageView)findViewById(R.id.collection_icon);
		
		shopLevelBar = (RatingBar) findViewById(R.id.shop_ratingbar);
		shopLevelBar.setIsIndicator(true);
		
		addSee();//添加次
		
		if(shop != null)
		{
		    try {
		        // shoplevel is text; if it does not parse, the exception is only printed and the
		        // bar keeps its previous rating.
		        shopLevelBar.setRating(Float.parseFloat(shop.shoplevel));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
			// isMember 0 means the shop is not a favourite; any other value shows the favourite
			// icon. The same field decides add or cancel in onClick.
			if (shop.isMember == 0)
				mConcernView.setImageResource(R.drawable.shop_collection_n);
			else
				mConcernView.setImageResource(R.drawable.shop_collection_d);

			if(!TextUtils.isEmpty(shop.nickname))
			    mShopName.setText(shop.nickname);
			if(!TextUtils.isEmpty(shop.shopTime))
			    mOpenTime.setText(shop.shopTime);
			
			if (!TextUtils.isEmpty(shop.headimg))
				mImageLoader.getBitmap(mContext, mShopHead, null, shop.headimg, 0, false, true);
			else
				mShopHead.setImageResource(R.drawable.default_header);
		}

		mRefreshViewLastUpdated = (TextView)findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView)findViewById(R.id.container);
		mListView = mContainer.getList();
		// A cache colour hint of 0 (transparent) stops the list from filling its background with a
		// solid colour while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		mListView.setDivider(null);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					// getCount includes the footer, so last visible position == count - 1 means
					// the footer is on screen. The request is sent only once scrolling has
					// stopped, only when more pages exist and only after the footer exists.
					if (view.getLastVisiblePosition() == view.getCount() - 1 && !mNoMore && mFootView != null) {
						Message message = new Message();
						message.what = 11105;
						message.obj = mFootView;
						mHandler.sendMessage(message);
					}
					break;
				default:
					break;
				}
			}
			
		});

	}
	

	
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11117: // 开始刷新
				// While a request is running, a second pull only closes the refresh indicator
				// instead of starting another request.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					// A pull refresh (502) always asks for page 1 and replaces the list.
					getList(502);
				}
				break;
			case 11118: // 刷新完成
				// Also sent after a load-more, so this is where mIsRefreshing is cleared for both
				// kinds of load.
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11306: // 无网络
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case 11818: // 加载失败
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// msg.obj is null when the response itself was null (sendEmptyMessage), and then
				// the generic load error text is shown.
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				break;
			case 11105: // 加载更多
				// A load-more while a request is still running is dropped, so the same page is not
				// requested twice; 11118 clears the flag.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView.findViewById(R.id.hometab_footer_text);
				more.setText(mContext.getString(R.string.add_more_loading));

				getList(503);
				break;
			case 11106: // 加载更多完成
				// Returns the footer from its loading state, then picks its text from mNoMore as
				// set by getList.
				if (mFootView != null) {
					ProgressBar progressBar = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
					progressBar.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
					moreView.setText(R.string.add_more);
				}
				if (mNoMore)
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.no_more_data));
				else
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.add_more));
				
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				
				break;
			case 11307: // 请求超时
				hideProgressDialog();
				String error = (String) msg.obj;
				// Uses the text sent with the message and falls back to the timeout string when
				// none was sent.
				if (error == null || error.equals(""))
					error = mContext.getString(R.string.timeout);
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
				break;
			case 11112: // 显示进度框
				showProgressDialog((String) msg.obj);
				break;
			case 11113: // 隐藏进度框并刷新列表
				hideProgressDialog();
				updateListView();
				break;
			case OPERATE_SUCCESS:
				hideProgressDialog();
				// Only a successful call reaches here, and isMember still holds the state from
				// before the call, so it is flipped locally to match the server.
				if(shop.isMember == 0)
				{
					shop.isMember = 1;
					mConcernView.setImageResource(R.drawable.shop_collection_d);
					Toast.makeText(mContext, mContext.getString(R.string.add_favorite_success), Toast.LENGTH_SHORT).show();
				}
				else
				{
					shop.isMember = 0;
					mConcernView.setImageResource(R.drawable.shop_collection_n);
					Toast.makeText(mContext, mContext.getString(R.string.cancel_favorite_success), Toast.LENGTH_SHORT).show();
				}

				// Lets other screens showing shop lists reload the changed favourite state.
				sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST"));
				break;
			case OPERATE_FAILED:
				hideProgressDialog();
				// isMember is unchanged on failure, so it still names the action that was tried: 0
				// means adding failed, otherwise cancelling failed.
				if (shop.isMember == 0)
					Toast.makeText(mContext, mContext.getString(R.string.add_favorite_failed), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, mContext.getString(R.string.cancel_favorite_failed), Toast.LENGTH_SHORT).show();

				break;
			default:
				break;
			}
		}
	};

	private void updateListView()
	{
		// The first load with a result builds the adapter and the footer; later loads only notify
		// the adapter.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		else if (mShopDiscount != null)
		{
			// The list is made visible only when the first response brought at least one coupon.
			if (mShopDiscountList != null && mShopDiscountList.size() != 0)
				mListView.setVisibility(View.VISIBLE);

			if (mShopDiscount != null && mShopDiscount.mPageInfo != null)
			{
				// currentPage is the page just loaded: with currentPage 2 and totalPage 3 the footer
				// offers page 3, with 3 of 3 it says "no more data".
				int currentPage = mShopDiscount.mPageInfo.currentPage;
				if (currentPage >= mShopDiscount.mPageInfo.totalPage)
					mNoMore = true;
				else
					mNoMore = false;
			}

			// The adapter holds mShopDiscountList itself, so later pages placed in that list
			// appear after notifyDataSetChanged.
			mAdapter = new DiscountAdapter(mContext, mShopDiscountList,null);
			// The footer is added only once; on the else path the footer already exists and only
			// its text is updated.
			if (mListView.getFooterViewsCount() == 0)
			{
				mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);

				ProgressBar pb = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
				pb.setVisibility(View.GONE);
				mListView.addFooterView(mFootView);
				if (mNoMore)
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.no_more_data));
				else
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.add_more));
			}
			else
			{
				if (mNoMore)
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.no_more_data));
				else
					((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
							.getString(R.string.add_more));
			}
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state)
	{
		// The "last updated" text is refreshed on every state change, not only when loading
		// starts.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state)
		{
		case MyPullToRefreshListView.STATE_LOADING: // 正在刷新
			mHandler.sendEmptyMessage(11117);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions run 0..size-1 for coupons, so position == size is the footer row; tapping it
		// loads more on the same terms as the scroll listener.
		if (position == mShopDiscountList.size())
		{
			if (!mNoMore && mFootView != null)
			{
				Message message = new Message();
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		}
		else 
		{
			mPosition = position;
			Intent intent = new Intent(mContext, DiscountDetailActivity.class);
			// mShopDiscountList.get(position) is the coupon passed to the detail screen, so a
			// shown row index must match its list index.
			intent.putExtra("shopCoupon", mShopDiscountList.get(position));
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.header:
				Intent userIntent = new Intent(mContext, ShopUserInfoActivity.class);
				userIntent.putExtra("shop", shop);
				startActivity(userIntent);
				break;
			case R.id.left_btn:
				finish();
				break;
			case R.id.right_text_btn:
			{
				Intent goodsIntent = new Intent(mContext, ShopGoodsActivity.class);
				goodsIntent.putExtra("shop", shop);
				startActivity(goodsIntent);
				break;

			}
			case R.id.collection_layout:
			{
			    // The type codes follow the field comment: "1" adds the favourite, "0" cancels it,
			    // depending on the current isMember.
			    if(shop.isMember == 0)
			    {
			        type = "1";
			        addOrCancelVip(type);
			    }
			    else
			    {
			        type = "0";
                    addOrCancelVip(type);
			    }
			    
				break;
			}
			case R.id.comment_layout:
			{
			    Intent commentIntent = new Intent(mContext, CommentListActivity.class);
			    commentIntent.putExtra("shop", shop);
                startActivity(commentIntent);
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Bitmaps are cleared and freed after the receiver is unregistered, so no broadcast
		// arrives during the teardown.
		super.onDestroy();
		if (mIsRegisterReceiver)
		{
			unregisterReceiver(mReceiver);
		}
		if (mShopDiscountList != null)
		{
			for (int i = 0; i < mShopDiscountList.size(); i++)
			{
				if (!TextUtils.isEmpty(mShopDiscountList.get(i).urllarge))
				{
					// Looks up each list image by a tag equal to its coupon's urllarge; a null
					// result means that row is off screen.
					ImageView view = (ImageView) mListView.findViewWithTag(mShopDiscountList.get(i).urllarge);
					if (view != null)
						view.setImageBitmap(null);
				}
			}
		}
		if (mAdapter != null)
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Compares action strings; only the comment-count action is handled, and it is passed
			// on as the shop-list refresh action.
			if (intent.getAction().equals(ACTION_REFRESH_COMMENT_COUNT))
			{
				sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST"));
			}			
		}

	};

	// loadType: 501 首次加载, 502 下拉刷新, 503 加载更多
	private void getList(final int loadType)
	{
		// The outer thread only checks the network; the request itself runs on a second thread
		// that it starts.
		new Thread()
		{
			public void run()
			{
				if (BusCommon.verifyNetwork(mContext))
				{
					new Thread()
					{
						public void run()
						{
							try
							{
								int currentPage = 1;
								switch (loadType)
								{
								case 501:
								case 502:
									currentPage = 1;
									break;
								case 503:
								    if (mShopDiscount != null && mShopDiscount.mPageInfo != null) {
                                        // Example: with page 2 of 3 shown, this asks for page 3
                                        // and sets mNoMore, because 3 >= 3; with nothing loaded
                                        // yet it stays on page 1.
                                        currentPage = mShopDiscount.mPageInfo.currentPage + 1;
                                        if (currentPage >= mShopDiscount.mPageInfo.totalPage)
                                            mNoMore = true;
                                        else
                                            mNoMore = false;
                                    }
									break;
								default:
									break;
								}
								// Without the "shop" extra the request goes without a shop id. Only a
								// successful result replaces mShopDiscount, so the next load-more asks
								// for the page after the last one shown.
								ShopDiscountList discountList = BusCommon.getFimilarInfo().getShopDiscountList(shop != null ? shop.shopID : null, currentPage);
								if (discountList != null)
								{
									// Code 0 is the only success code; any other code or a missing
									// state is reported through 11818 with the server's message
									// when it has one.
									if (discountList.mState != null && discountList.mState.code == 0)
									{
										mShopDiscount = discountList;
										if (mShopDiscount.mPageInfo != null)
										{
											// mNoMore is computed from the page number requested,
											// not from the one in the response; a response without
											// page info ends paging.
											if (currentPage >= mShopDiscount.mPageInfo.totalPage)
												mNoMore = true;
											else
												mNoMore = false;
										}
										else
											mNoMore = true;
										// Initial load and pull refresh replace the list; only
										// load-more (503) appends to it. The adapter's list changes
										// on the main thread, before the completion message.
										FeatureFunction.postPage(mHandler, mShopDiscountList,
												discountList.mShopDiscountList, loadType == 503);
									}
									else
									{
										Message msg = new Message();
										msg.what = 11818;
										if (discountList.mState != null && discountList.mState.errorMsg != null
												&& !discountList.mState.errorMsg.equals(""))
											msg.obj = discountList.mState.errorMsg;
										else
											msg.obj = mContext.getString(R.string.load_error);
										mHandler.sendMessage(msg);
									}
								}
								else
								{
									mHandler.sendEmptyMessage(11818);
								}
							}
							catch (BusException e)
							{
								// A BusException is reported as a timeout, whatever caused it.
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}

							// The completion messages are sent whether the request succeeded or
							// failed. 503 falls through, so a load-more sends 11106 to reset the
							// footer and then 11118 to clear mIsRefreshing and close the refresh
							// indicator.
							switch (loadType)
							{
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
					}.start();
				}
				else
				{
					// Without a network the same completion messages are sent first, so the
					// indicator closes and the flag clears before the network error toast.
					switch (loadType)
					{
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case PUBLISH_REFRESH:
			if (resultCode == RESULT_OK)
			{
				// Repeats the startup path, so the list is reloaded from page 1.
				mContainer.clickrefresh();
			}
			break;
		default:
			break;
		}
	}
	private static final int OPERATE_SUCCESS = 54132;
	private static final int OPERATE_FAILED = 54133;
	private void addOrCancelVip(final String type)
	{
		// The progress dialog is shown through the handler; each of the four outcomes below hides
		// it again.
		Message message = new Message();
		message.what = 11112;
		message.obj = mContext.getString(R.string.add_more_loading);
		mHandler.sendMessage(message);

		new Thread()
		{
			public void run()
			{
				if (BusCommon.verifyNetwork(mContext))
				{
					try
					{
						// shop.shopID is read without a null check, so the favourite layout must
						// only be clickable when a shop was passed in.
						AppState state = BusCommon.getFimilarInfo().addOrCancelVip(shop.shopID,type);
						if (state != null && state.code == 0)
						{
							mHandler.sendEmptyMessage(OPERATE_SUCCESS);
						}
						else 
						{
							Message msg = new Message();
							msg.what = OPERATE_FAILED;
							if (state != null && state.errorMsg != null && !state.errorMsg.equals(""))
								msg.obj = state.errorMsg;
							else
								msg.obj = mContext.getString(R.string.load_error);
							mHandler.sendMessage(msg);
						}
					}
					catch (BusException e)
					{
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 11307;
						msg.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(msg);
					}
				}
				else
				{
					mHandler.sendEmptyMessage(11306);
				}
			}
		}.start();
	}
	
    private void showMoreDialog(Context context) 
    {
        
         // Reuses the picture-chooser layout: the camera, gallery and cancel buttons are
         // relabelled as shop description, goods list and cancel.
         final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
        LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.choose_picture_dialog, null);

        // 使弹出的dialog全屏 把整个dialog撑满
        layout.setMinimumWidth(10000);

        Button desBtn = (Button) layout.findViewById(R.id.camera);
        Button goodsBtn = (Button) layout.findViewById(R.id.gallery);
        Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
        desBtn.setText(mContext.getString(R.string.shop_description));
        goodsBtn.setText(mContext.getString(R.string.goods_list));
        cancelBtn.setText(mContext.getString(R.string.cancel));
        // 点击商家介绍
        desBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                dlg.dismiss();
                Intent infoIntent = new Intent(mContext, ShopInfoActivity.class);
			    infoIntent.putExtra("shopID", shop.shopID);
			    startActivity(infoIntent);
            }
        });
        // 点击商品列表
        goodsBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                dlg.dismiss();
                Intent goodsIntent = new Intent(mContext, ShopGoodsActivity.class);
			    goodsIntent.putExtra("shop", shop);
			    startActivity(goodsIntent);
            }
        });
        // 取消按钮
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dlg.dismiss();
            }
        });
        // 设置对话框的参数和初始位置
        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // With BOTTOM gravity and a large negative y, the sheet is pinned to the bottom edge of
        // the screen.
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;

        // Applies the changed attributes to the dialog window before the content is set and the
        // dialog is shown.
        dlg.onWindowAttributesChanged(lp);
        // 设置点击外围解散
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        dlg.setContentView(layout);
        // 显示对话框
        dlg.show();

    }
    
    /**
     * Reports one view of this shop to the server in the background; the returned state does not
     * change anything on screen.
     */
    private void addSee()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Does nothing when no shop was passed in or there is no network; errors are only
                // printed, so the screen never waits on this call.
                if (shop != null && BusCommon.verifyNetwork(mContext))
                {
                    try
                    {
                        AppState state = BusCommon.getFimilarInfo().addSee(shop.shopID);
                        if (state != null)
                        {
                            int errorCode = state.code;
                        }
                    }
                    catch (BusException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }
}
