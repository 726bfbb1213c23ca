/*
 * Shows the signed-in user's member shops as a paged, pull-to-refresh list, with a points banner,
 * a category filter button and a button that opens the consumption records. Loads run on
 * background threads: getList picks a page number, fetches it, hands the rows to
 * FeatureFunction.postPage and then posts completion codes to mHandler. The handler does all view
 * work on the main thread. mIsRefreshing and mNoMore are shared between those threads and the
 * handler, and mCardShop keeps the last successful reply so that load-more knows which page comes
 * next. A broadcast receiver registered in onCreate and released in onDestroy lets other screens
 * force a refresh or a points update.
 */
package com.valtebex.yfhybus;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.CardShopAdapter;
import com.valtebex.yfhybus.adapter.GalleryAdapter;
import com.valtebex.yfhybus.entity.AdCoupon;
import com.valtebex.yfhybus.entity.AdCouponList;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.DiscountShopList;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;
import com.valtebex.yfhybus.widget.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own list-item, pull-state and button listener, so all of the screen's input arrives
 * in the methods below.
 */
public class CardTabActivity extends BaseActivity implements AdapterView.OnItemClickListener,MyPullToRefreshListView.OnChangeStateListener,View.OnClickListener{
	/**
	 * Handler code for the ad coupon reply, separate from the numeric codes used by the list
	 * loads.
	 */
	protected static final int GET_AD_COUPON_SUCCESS = 610;
    /**
     * True while a refresh or load-more is in flight. It is set by handler codes 11117 and 11105
     * and cleared only by 11118, so a second request of either kind is refused until the first
     * one's 11118 arrives.
     */
    private boolean mIsRefreshing = false;
    //是否还有更多
    private boolean mNoMore = true;
    private MyPullToRefreshListView mContainer;
    private ListView mListView;
    private CardShopAdapter mAdapter;
    private TextView mNoTextView,mRefreshViewLastUpdated;
    private LinearLayout mFootView;
    /**
     * Last successful page reply. Its mPageInfo.currentPage is the base for the next load-more
     * page, and updateListView builds the adapter only once this is non-null.
     */
    private DiscountShopList mCardShop;
    /**
     * The adapter is built on this same list instance, so pages change it in place rather than
     * replacing it.
     */
    private List<DiscountShop> mDiscountShopList = new ArrayList<DiscountShop>();// 折扣列表
    /**
     * Holds the index of the shop row last opened.
     */
    private int mPosition = -1;
    /**
     * Category sent with every list request. It stays "0" until the chooser returns another id.
     */
    private String categoryid = "0";//cardshop中商家分类
    /**
     * Matched in onActivityResult to recognise the category chooser's reply.
     */
    private static final int CATEGORY_REQUEST = 161712;
    private TextView mAllIntegral;
    private User login;
	private GalleryAdapter mAdVipAdapter;
    private MyRecyclerView mAdVipRecyclerView;
    private AdCouponList mAdCoupon;
    /**
     * Checked in onDestroy so that unregisterReceiver only runs for the receiver registered in
     * onCreate.
     */
    private boolean mIsRegisterReceiver = false;
    /**
     * Backing list for the ad coupon gallery; coupon replies are appended to it and never replace
     * it.
     */
    private List<AdCoupon> adVipList = new ArrayList<AdCoupon>();
    /**
     * A dynamically registered receiver runs on the main thread, so onReceive may touch views
     * directly.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The beacon list action is registered but needs no work here.
            if (action.equals("action_notify_mbeacon_list")) {
            } else if (action.equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST")) {
            	// Calls the same clickrefresh used by onCreate and by a category change.
            	mContainer.clickrefresh();
            }else if (action.equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL")){
            	// Points can change elsewhere, so the login record is read again instead of using
            	// the copy from start-up. An empty points value leaves the old text in place.
            	login = BusCommon.getLoginResult(mContext);
        		if (!TextUtils.isEmpty(login.integral))
        			mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_tab);
        // mContext must be set before initComponent, which reads strings and the login record
        // through it.
        mContext = this;
        mIsRegisterReceiver = true;
        initComponent();
        // Calls clickrefresh as soon as the views exist; rows reach the screen later through
        // mHandler.
        mContainer.clickrefresh();
        IntentFilter mBeaconFilter = new IntentFilter();
        mBeaconFilter.addAction("action_notify_mbeacon_list");
        mBeaconFilter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_SHOP_LIST");
        mBeaconFilter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL");
        // The filter lists the same three actions that onReceive tests.
        registerReceiver(mReceiver, mBeaconFilter);
        mIsRegisterReceiver = true;
    }
    
    private void initComponent() {
		// The left button is the category filter and the right one the consumption records; both
		// are routed to onClick.
		setTitleTextContent(mContext.getString(R.string.filter), mContext.getString(R.string.consume_record), mContext.getString(R.string.card_tab));
		mLeftTextBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		mAllIntegral = (TextView) findViewById(R.id.all_integral);
		// Drawable alpha runs from 0 to 255, so 180 leaves the points banner about 70 percent
		// opaque.
		mAllIntegral.getBackground().setAlpha(180);
		login = BusCommon.getLoginResult(mContext);
		if (!TextUtils.isEmpty(login.integral))
			mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
		mNoTextView = (TextView) findViewById(R.id.no_data);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
        mContainer = (MyPullToRefreshListView) findViewById(R.id.container);

        mListView = mContainer.getList();
        // A transparent cache colour hint keeps the list from painting a solid background while it
        // scrolls.
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        mContainer.setOnChangeStateListener(this);
        mListView.setOnScrollListener(new  AbsListView.OnScrollListener() {  

            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                 switch (scrollState) {  
                     case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
                         // getCount includes the footer, so this holds when scrolling stops with
                         // the footer as the last visible row.
                         if (view.getLastVisiblePosition() == view.getCount() - 1) {
                             // mNoMore starts true and only updateListView creates mFootView.
                             // Nothing loads from here until a page reply has said more pages
                             // exist.
                             if(!mNoMore && mFootView != null){
                                 Message message = new Message();
                                 message.what = 11105;// 加载更多
                                 // The footer travels with the message so the handler can switch
                                 // it to its loading look.
                                 message.obj = mFootView;
                                 mHandler.sendMessage(message);
                             }
                          }  
                     break;  
                 }  
            }  

            @Override  
            public void  onScroll(AbsListView view, int firstVisibleItem, int  visibleItemCount, int totalItemCount) {  
               
            }                                                    
        });
    }
    /**
     *  更新ListView
     */
    private void updateListView() {
        // The empty text shows whenever there are no rows, whether the load returned zero shops or
        // failed.
        if(mDiscountShopList == null || mDiscountShopList.size()==0){
        	
            mNoTextView.setText("亲，你还没有加入任何商家会员哦");
            mNoTextView.setVisibility(View.VISIBLE);
        }else{
            mNoTextView.setVisibility(View.GONE);
        }
        // After the first build, later calls only notify the existing adapter. The footer text for
        // those calls is set by the 11106 branch.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }else if(mCardShop != null){

        	// After an empty first reply the list stays hidden.
        	if ( mDiscountShopList != null && mDiscountShopList.size() != 0)
        	mListView.setVisibility(View.VISIBLE);
            if(mCardShop!=null && mCardShop.mPageInfo!=null){
                // Example: page 2 of 5 sets mNoMore false and the footer reads add_more. Page 5 of
                // 5 sets it true and the footer reads no_more_data.
                int totalPage = mCardShop.mPageInfo.totalPage;
                int currentPageTemp = mCardShop.mPageInfo.currentPage;
                if(currentPageTemp>=totalPage){
                    mNoMore = true;
                }else {
                    mNoMore = false;
                }
            }
            // The adapter gets mDiscountShopList itself, so postPage's in-place changes appear
            // once it is notified.
            mAdapter = new CardShopAdapter(mContext,mDiscountShopList,null);
            // The footer is inflated and attached only once; later builds only change its text.
            if(mListView.getFooterViewsCount() == 0){
                mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.listview_footer, null);
                ProgressBar pb = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
                // The spinner stays hidden until a load-more actually starts.
                pb.setVisibility(View.GONE);
                mListView.addFooterView(mFootView);
                if(mNoMore){
                    ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                            .getString(R.string.no_more_data));
                }else {
                    ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                            .getString(R.string.add_more));
                }
            }else{
                if(mNoMore){
                    ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                            .getString(R.string.no_more_data));
                }else {
                    ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                            .getString(R.string.add_more));
                }
            }
            
            mListView.setAdapter(mAdapter);
        }
    } 
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Index size is the footer row just after the last shop. Tapping it asks for the next
        // page, as scrolling to the bottom does.
        if(position == mDiscountShopList.size() && !mNoMore){
            if(mFootView != null){
                Message message = new Message();
                message.what = 11105;// 加载更多
                message.obj = mFootView;
                mHandler.sendMessage(message);
            }
        }else if(position <= mDiscountShopList.size()-1){
            mPosition = position;
            Intent intent = new Intent(mContext,ShopDiscountActivity.class);
            intent.putExtra("shop", mDiscountShopList.get(position));
            startActivity(intent);

        }
    }
    @Override  
    public void onChangeState(MyPullToRefreshListView container, int state) {
    	// The last-updated time changes on every state change, not only when a refresh starts.
    	mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
        switch (state) { 
  
            case 3:// 正在刷新
                
                // Posting 11117 instead of calling getList lets the busy check on the main thread
                // decide whether a load starts.
                mHandler.sendEmptyMessage(11117);
            
            break;  
            
          
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.left_text_btn:
			Intent categoryIntent=new Intent(mContext, ChooseCategoryActivity.class);
			categoryIntent.putExtra("sort", 0);
			categoryIntent.putExtra("type", 0);
			// The chooser opens with sort and type both 0 and answers through onActivityResult.
			startActivityForResult(categoryIntent,CATEGORY_REQUEST);
            break;
            case R.id.right_text_btn:
            Intent searchIntent = new Intent(mContext,CardConsumeListActivity.class);
            // Opens the consumption record list with no extras.
            startActivity(searchIntent);
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Head image views are found by a tag holding their image address, and their bitmaps are
        // cleared before the adapter's image buffer is freed.
        if(mDiscountShopList != null){
            for (int i = 0; i < mDiscountShopList.size(); i++) {
                if (!TextUtils.isEmpty(mDiscountShopList.get(i).headimg)) {
                    ImageView headImageView = (ImageView) mListView.findViewWithTag(mDiscountShopList.get(i).headimg);
                    if (headImageView != null)
                        headImageView.setImageBitmap(null);
                }
            }
        }
        if(mAdapter != null)
            FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
        if (mIsRegisterReceiver) {
            unregisterReceiver(mReceiver);
        }
    }
    // loadType: 501 初始化, 502 下拉刷新, 503 加载更多
    private void getList(final int loadType){
        // The network check runs on this outer thread, and the request runs on a second, inner
        // thread; neither blocks the main thread.
        new Thread() {
            @Override
            public void run() {
                if (BusCommon.verifyNetwork(mContext)) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The initial load and pull-to-refresh always ask for page 1.
                                int currentPage = 1;
                                switch (loadType) {
                                    case 503:
                                        // Example: the last reply was page 2 of 4, so page 3 is
                                        // requested and mNoMore stays false. From page 3 of 4,
                                        // page 4 is requested and mNoMore turns true before the
                                        // reply comes. With no earlier reply, load-more asks for
                                        // page 1.
                                        if (mCardShop != null && mCardShop.mPageInfo != null) {
                                            currentPage = mCardShop.mPageInfo.currentPage;
                                            currentPage++;
                                            if (currentPage >= mCardShop.mPageInfo.totalPage) {
                                                mNoMore = true;
                                            } else {
                                                mNoMore = false;
                                            }
                                        }
                                        break;
                                    case 501:
                                    case 502:
                                        currentPage = 1;
                                        break;
                                }
                                // Only a successful reply replaces mCardShop, so the next load-more asks for the
                                // page after the last one shown.
                                DiscountShopList shops = BusCommon.getFimilarInfo().getCardShoperList(categoryid,currentPage);
                                if (shops != null) {
                                    if (shops.mState != null && shops.mState.code == 0) {
                                        if (shops.mPageInfo != null) {
                                            // The reply's own page count decides mNoMore, and a
                                            // reply without page info counts as the last page.
                                            if (currentPage >= shops.mPageInfo.totalPage) {
                                                mNoMore = true;
                                            } else {
                                                mNoMore = false;
                                            }
                                        } else {
                                            mNoMore = true;
                                        }
                                        // Only load-more (503) keeps the rows already shown and
                                        // appends to them. Initial load and pull-to-refresh
                                        // replace the whole list with page 1. The adapter's list
                                        // changes on the main thread, before 11106/11118.
                                        mCardShop = shops;
                                        FeatureFunction.postPage(mHandler, mDiscountShopList,
                                                shops.mDiscountShopList, loadType == 503);

                                    } else {
                                        // A non-zero state code keeps the old rows and mCardShop.
                                        // It shows the server's message if one was sent, otherwise
                                        // load_error.
                                        Message msg = new Message();
                                        msg.what = 11818;

                                        if (shops.mState != null && shops.mState.errorMsg != null && !shops.mState.errorMsg.equals("")) {
                                            msg.obj = shops.mState.errorMsg;
                                        } else {
                                            msg.obj = mContext.getString(R.string.load_error);
                                        }
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    // A null reply posts 11818 with no text, so the handler falls
                                    // back to load_error.
                                    mHandler.sendEmptyMessage(11818);
                                }
                            } catch (BusException e) {
                                // An exception posts the timeout text. The completion codes below
                                // still follow, so the busy flag and spinners are reset.
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = 11307;
                                msg.obj = mContext.getString(R.string.timeout);
                                mHandler.sendMessage(msg);
                            }
                            // These codes follow success and every failure. Load-more falls
                            // through from 11106 into 11118, so it resets its footer and also
                            // clears mIsRefreshing. The initial load (501) sends only 11113, which
                            // leaves mIsRefreshing as it was.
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
                        }
                    }.start();

                } else {
                    // Without a network the same completion codes are sent as after a request,
                    // followed by the network error toast.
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
     * Every message from getList and the listeners is handled here on the main thread, where all
     * view and adapter work happens.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11112:// 显示进度框
                    showProgressDialog((String) msg.obj);
                    break;
                case 11113:// 加载完成
                    hideProgressDialog();
                    // Builds or refreshes the list after the initial load without touching
                    // mIsRefreshing.
                    updateListView();

                    break;
                case 11117:// 开始刷新
                    // A refresh that starts while a load is running only closes the indicator. This
                    // keeps two requests from clearing and refilling mDiscountShopList at the
                    // same time.
                    if (mIsRefreshing) {
                        mContainer.onRefreshComplete();
                    } else {
                        mIsRefreshing = true;
                        getList(502);
                    }
                    
                    break;
                case 11118:// 刷新完成
                    hideProgressDialog();
                    // Clearing the flag here ends a refresh and, through the fall-through in
                    // getList, a load-more as well.
                    mIsRefreshing = false;
                    mContainer.onRefreshComplete();
                    updateListView();
                    break;
                case 11306:// 网络错误
                    hideProgressDialog();
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                case 11307:// 超时
                    hideProgressDialog();
                    // Falls back to the timeout text when the message carries none.
                    String timeoutText = (String) msg.obj;
                    if(timeoutText==null || timeoutText.equals("")){
                        timeoutText = mContext.getString(R.string.timeout);
                    }
                    Toast.makeText(mContext, timeoutText, Toast.LENGTH_LONG).show();
                    break;
                case 11818:// 加载出错
                    hideProgressDialog();
                    // The server's message is shown when present; null or empty text shows
                    // load_error instead.
                    String errorDetail = (String) msg.obj;
                    if(errorDetail==null || errorDetail.equals("")){
                        Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 11105:// 加载更多
                    // A load still running keeps a second load-more from asking for the same page.
                    if (mIsRefreshing) {
                        break;
                    }
                    mIsRefreshing = true;
                    LinearLayout foot = (LinearLayout) msg.obj;
                    // The footer shows its spinner and loading text until 11106 resets them.
                    ProgressBar pb = (ProgressBar) foot.findViewById(R.id.hometab_addmore_progressbar);
                    pb.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) foot.findViewById(R.id.hometab_footer_text);
                    tv.setText(mContext.getString(R.string.add_more_loading));
                    getList(503);
                    break;
                case 11106:// 加载更多完成
                	 // The footer text is reset to add_more, then set below from mNoMore, which
                	 // the finished request has already updated.
                	 if (mFootView != null) {
                         ProgressBar pb2 = (ProgressBar) mFootView.findViewById(R.id.hometab_addmore_progressbar);
                         pb2.setVisibility(View.GONE);
                         
                         TextView tv2 = (TextView) mFootView.findViewById(R.id.hometab_footer_text);
                         tv2.setText(R.string.add_more);
                     }
                    if (mNoMore) {
                        ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                                .getString(R.string.no_more_data));
                    } else {
                        ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                                .getString(R.string.add_more));
                    }
                    // Draws rows that postPage appended. 11118 follows and runs updateListView for
                    // the empty text.
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case GET_AD_COUPON_SUCCESS:
                	hideProgressDialog();
                	// An empty coupon reply returns early, leaving the gallery hidden; the dialog
                	// was already closed above.
                	if (mAdCoupon.mAdVipList == null || mAdCoupon.mAdVipList.size() == 0)
        				return;
                	// Coupons are appended and the gallery gets the new total, e.g. 3 earlier plus
                	// 2 new gives a size of 5.
                	adVipList.addAll(mAdCoupon.mAdVipList);
                	mAdVipRecyclerView.setVisibility(View.VISIBLE);
                	mAdVipAdapter.notifyDataSetChanged();
                	mAdVipRecyclerView.setDataSize(adVipList.size());
                	break;
            } 

        }
    };
  //商家搜索分类回调
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) { 
        case CATEGORY_REQUEST:
			if (resultCode == RESULT_OK) {
				// The chooser returns its choice as a BaseEntity under "category".
				BaseEntity entity = (BaseEntity) data.getSerializableExtra("category");
				if (entity != null) {
					// Choosing the category already shown does nothing. A new id is stored and
					// clickrefresh reloads the list for it.
					if (!entity.id.equals(categoryid)) {
						categoryid = entity.id;
						mContainer.clickrefresh();
					}
				}
			}
			break;
		}
	}
}
