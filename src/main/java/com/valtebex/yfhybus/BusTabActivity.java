/*
 * Shows a paged, pull-to-refresh list of nearby bus lines for the selected city, with a horizontal
 * strip of coupon ads above it. From here the user opens line details, city selection, favorites
 * and a line search. Network work runs on plain threads that report back by posting integer
 * message codes to mHandler, which makes every view change on the main thread. mIsRefreshing keeps
 * list loads from overlapping, mNoMore decides whether the list footer offers another page, and
 * mBusLineNear keeps the paging info of the last good response for the next load. Broadcasts
 * received while the activity lives trigger refreshes, city and points updates, or a line lookup.
 */
package com.valtebex.yfhybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.BusCityTable;
import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.adapter.BusNearAdapter;
import com.valtebex.yfhybus.adapter.GalleryAdapter;
import com.valtebex.yfhybus.entity.AdCoupon;
import com.valtebex.yfhybus.entity.AdCouponList;
import com.valtebex.yfhybus.entity.AdMbeaconResult;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusCity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusLineNearList;
import com.valtebex.yfhybus.entity.SearchNearBusResult;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;
import com.valtebex.yfhybus.widget.MyRecyclerView;
import com.valtebex.yfhybus.widget.SearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list item click, pull-state and view click listeners itself, so the list
 * container, the list view and the header views all call back into this one object.
 */
public class BusTabActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {

    /**
     * Broadcast actions handled by mReceiver, which onCreate registers for all four. The string of
     * ACTION_REFRESH_FAVORITE_LIST differs from its name, so senders must use the constant.
     */
    public static final String ACTION_GET_SEARCH_DIALOG = "com.valtebex.yfhybus.intent.action.ACTION_GET_SEARCH_DIALOG";
    public static final String ACTION_REFRESH_FAVORITE_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST";
    public static final String ACTION_REFRESH_CITY_BUS = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_CITY_BUS";
    public static final String ACTION_REFRESH_INTEGRAL = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL";

    /**
     * Handler message code posted by getCouponAd once a coupon response succeeds; the list message
     * codes are bare literals inside mHandler.
     */
    protected static final int GET_AD_COUPON_SUCCESS = 608;

    private RelativeLayout mLeftLayout;
    private RelativeLayout mSearchLayout;

    private MyRecyclerView mAdNearRecyclerView;

    private GalleryAdapter mAdNearAdapter;
    private GalleryAdapter mAdVipAdapter;

    /**
     * Written by the worker thread in getCouponAd and read by mHandler only after
     * GET_AD_COUPON_SUCCESS, so the main thread reads it only after a successful response.
     */
    private AdCouponList mAdCoupon;
    private AdMbeaconResult adMbeaconResult;
    /** 删除按钮 */
    private ImageView mDeleteBtn;
    /** 图片 */
    private ImageView mAdBeaconImg;
    private TextView emptyView;

    /**
     * Request code matched in onActivityResult for a category pick.
     */
    private static final int CATEGORY_REQUEST = 161712;

    /**
     * Set when a refresh or load more starts and cleared by the 11118 message; both 11105 and
     * 11117 check it so list loads do not overlap.
     */
    private boolean mIsRefreshing = false;
    /**
     * Starts true so scrolling or tapping the footer cannot ask for a next page before the first
     * page's paging info has been read.
     */
    private boolean mNoMore = true;
    private ListView mListView;
    private LinearLayout mFootView;
    private TextView mRefreshViewLastUpdated;
    private MyPullToRefreshListView mContainer;
    private BusNearAdapter mAdapter;
    /**
     * Last successful page response; its mPageInfo drives both the next page number in getList and
     * the footer state in updateListView.
     */
    private BusLineNearList mBusLineNear;
    /**
     * Rows shown by the list; BusNearAdapter is built over this same list, so rows are added or
     * replaced in it and the adapter only needs a notify.
     */
    private List<BusLineNear> mBusLineNearList = new ArrayList<BusLineNear>();
    private List<BusCity> mBusCityList = new ArrayList<BusCity>();
    /**
     * Position of the last row opened in detail; only written here.
     */
    private int mPosition = -1;
    /** 用户信息 */
    private User login;

    private BusCity busCity;
    private TextView mAllIntegral;

    /**
     * Id of the current city, used to query its lines for the search dialog; stays empty until a
     * city is found locally or arrives by broadcast.
     */
    private String cityID = "";

    private ImageLoader mImageLoader = new ImageLoader();

    public String mUid = "";
    /**
     * Compared in onActivityResult; a different category pick replaces it and refreshes.
     */
    public String categoryid = "0";

    /**
     * Lets onDestroy call unregisterReceiver only after registerReceiver ran, since unregistering
     * a receiver that was never registered throws.
     */
    private boolean mIsRegisterReceiver = false;

    /**
     * Backing list of the near-ads strip; GalleryAdapter is built over it and
     * GET_AD_COUPON_SUCCESS appends to it.
     */
    private List<AdCoupon> adNearList = new ArrayList<AdCoupon>();
    private List<AdCoupon> adVipList = new ArrayList<AdCoupon>();
    /**
     * Sent with the coupon request after its colons are removed.
     */
    private String mMacIdList = "";

    /**
     * Builds the views, registers the broadcast receiver, then asks the pull-to-refresh container
     * to refresh, which starts the first list load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_layout);
        mContext = BusTabActivity.this;
        initComponent();

        // 监听自定义广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_CITY_BUS);
        filter.addAction(ACTION_REFRESH_FAVORITE_LIST);
        filter.addAction(ACTION_REFRESH_INTEGRAL);
        filter.addAction(ACTION_GET_SEARCH_DIALOG);
        // Registered here and released only in onDestroy, so broadcasts reach this activity for
        // its whole lifetime, also while it is in the background.
        registerReceiver(mReceiver, filter);
        mIsRegisterReceiver = true;
        mContainer.clickrefresh();

    }

    /**
     * Wires up the views and listeners, starts the coupon request and restores the selected city.
     * The coupon request starts before the ad strip exists. This works because its result is a
     * message to mHandler, which is handled on the main thread only after onCreate has returned.
     */
    private void initComponent() {
        //获取屏幕的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        getCouponAd();

        mUid = BusCommon.getUid(mContext);

        // A city passed in the intent sets the field busCity; the lookup below uses a local of the
        // same name, so it does not overwrite this field.
        if (getIntent().getSerializableExtra("busCity") != null) {
            busCity = (BusCity) getIntent().getSerializableExtra("busCity");
        }

        mSearchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
        mSearchLayout.setOnClickListener(this);

        mLeftLayout = (RelativeLayout) findViewById(R.id.leftlayout);
        mLeftLayout.setOnClickListener(this);

        mRightBtn = (ImageView) findViewById(R.id.right_btn);
        mRightBtn.setOnClickListener(this);

        mLeftTextBtn = (TextView) findViewById(R.id.left_text_btn);
        mAllIntegral = (TextView) findViewById(R.id.all_integral);
        // Alpha 180 of 255 leaves the points badge background partly see-through.
        mAllIntegral.getBackground().setAlpha(180);
        login = BusCommon.getLoginResult(mContext);
        // Points text is set only when the stored login has a non-empty value; otherwise the view
        // keeps its layout text.
        if (!TextUtils.isEmpty(login.integral)) {
            mAllIntegral
                    .setText(mContext.getString(R.string.integral) + login.integral);
        }

        mAdNearRecyclerView = (MyRecyclerView)findViewById(R.id.ad_near);
        // Hidden until coupon ads arrive; GET_AD_COUPON_SUCCESS shows it only when the response
        // has at least one near ad.
        mAdNearRecyclerView.setVisibility(View.GONE);
        LinearLayoutManager nearLayoutManager = new LinearLayoutManager(this);
        nearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); //设置RecyclerView 布局方向
        mAdNearRecyclerView.setLayoutManager(nearLayoutManager);
        mAdNearAdapter = new GalleryAdapter(this, adNearList, screenWidth);
        mAdNearRecyclerView.setAdapter(mAdNearAdapter);

        mAdNearRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {

            }
        });

        mAdNearAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // position comes from GalleryAdapter and indexes adNearList, which only grows in
                // GET_AD_COUPON_SUCCESS.
                if (adNearList != null) {
                    Intent couponIntent = new Intent(mContext, DiscountDetailActivity.class);
                    couponIntent.putExtra("couponID",adNearList.get(position).adID);
                    startActivity(couponIntent);
                }
            }
        });

        // The saved city id defaults to "0" when nothing was chosen; if the database has no such
        // city, or its name is empty, the label and cityID keep their previous values.
        SharedPreferences shared = getSharedPreferences("selected_city_shared", Context.MODE_PRIVATE);
        String cityid = shared.getString("selected_city", "0");
        SQLiteDatabase dbDatabase = DBHelper.getInstance(mContext).getReadableDatabase();

        BusCityTable busCityTable = new BusCityTable(dbDatabase);
        BusCity busCity = busCityTable.query(cityid);

        if (busCity != null && !TextUtils.isEmpty(busCity.cityName)) {
            mLeftTextBtn.setText(busCity.cityName);
            cityID = busCity.cityID;
        }

        /* 附近 */
        mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
        mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
        mListView = mContainer.getList();
        // A transparent cache color hint keeps the list from painting a solid color behind its
        // rows while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        // The empty view is added to the list's parent so setEmptyView can show it in the list's
        // place when there are no rows; the 11307 handler changes its text to a timeout notice.
        emptyView = new TextView(mContext);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(16);
        emptyView.setPadding(10, 10, 10, 10);
        emptyView.setTextColor(getResources().getColor(R.color.text_hint));
        emptyView.setText("没有查询到附近的公交车哦，建议打开gps获取更精准定位");
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(emptyView);
        mListView.setEmptyView(emptyView);

        mContainer.setOnChangeStateListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // getCount includes the footer row, so this matches when the footer is the
                        // last visible row. For example, with 10 rows plus the footer the count is
                        // 11, and a last visible position of 10 matches.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            // Sends the same load-more message as a footer tap, so both paths go
                            // through the 11105 guard.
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

    /**
     * Fetches one line's details on a worker thread and opens BusDetailActivity with them. If the
     * server answers with a failing state or no state, the detail screen still opens with only
     * lineID filled. A successful answer without line data opens nothing. A timeout posts 11307
     * and no network posts 11306.
     */
    private void getLineInfo(final String lineID) {
        if (BusCommon.verifyNetwork(mContext)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        SearchNearBusResult searchNearBusResult = BusCommon
                                .getFimilarInfo().getLineInfo(lineID);
                        if (searchNearBusResult != null
                                && searchNearBusResult.mState != null
                                && searchNearBusResult.mState.code == 0) {
                            if (searchNearBusResult.mBusLineNear != null) {
                                // 11113 hides the progress dialog before the detail screen opens;
                                // it also runs updateListView.
                                mHandler.sendEmptyMessage(11113);
                                Intent intent = new Intent(mContext,
                                        BusDetailActivity.class);
                                intent.putExtra("busLineNear",
                                        searchNearBusResult.mBusLineNear);
                                startActivity(intent);
                            }
                        } else {
                            mHandler.sendEmptyMessage(11113);
                            BusLineNear busLineNear = new BusLineNear();
                            busLineNear.lineID = lineID;
                            Intent intent = new Intent(mContext,
                                    BusDetailActivity.class);
                            intent.putExtra("busLineNear", busLineNear);
                            startActivity(intent);
                        }
                    } catch (BusException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 11307;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            };
            thread.start();
        } else {
            mHandler.sendEmptyMessage(11306);
        }
    }

    /**
     * Requests coupon ads on a worker thread. Only a response with state code 0 posts
     * GET_AD_COUPON_SUCCESS; no network, a failing code or an exception leave the ad strip hidden
     * and post no message.
     */
    private void getCouponAd() {

        Thread thread = new Thread() {
            @Override
            public void run() {

                if (BusCommon.verifyNetwork(mContext)) {
                    try {
                        mAdCoupon = BusCommon.getFimilarInfo()
                                .getCouponAd(mMacIdList.replace(":",""));
                        if (mAdCoupon != null && mAdCoupon.mState != null
                                && mAdCoupon.mState.code == 0) {
                            mHandler.sendEmptyMessage(GET_AD_COUPON_SUCCESS);
                        }

                    } catch (BusException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        thread.start();
    }

    /**
     * Once the adapter exists, this only notifies it, since the rows live in mBusLineNearList.
     * Before that it waits for the first successful page: it sets mNoMore from the page info,
     * creates the adapter and footer, and attaches them. While mBusLineNear is still null it does
     * nothing, so a failed first load leaves the list without an adapter or footer.
     */
    private void updateListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else if (mBusLineNear != null) {
            if (mBusLineNearList != null && mBusLineNearList.size() != 0) {
                mListView.setVisibility(View.VISIBLE);
            }

            if (mBusLineNear != null && mBusLineNear.mPageInfo != null) {
                // This is the same paging rule as getList: currentPage is the page just loaded. For
                // example, currentPage 1 with totalPage 2 gives 1 < 2, so page 2 is offered.
                int currentPage = mBusLineNear.mPageInfo.currentPage;
                if (currentPage >= mBusLineNear.mPageInfo.totalPage) {
                    mNoMore = true;
                } else {
                    mNoMore = false;
                }
            }
            mAdapter = new BusNearAdapter(mContext, mBusLineNearList);
            // The footer is inflated once; later calls reuse mFootView and only reset its text.
            // Its progress bar starts hidden and is shown by 11105.
            if (mListView.getFooterViewsCount() == 0) {
                mFootView = (LinearLayout) LayoutInflater.from(BusTabActivity.this).inflate(
                        R.layout.listview_footer, null);
                ((ProgressBar) mFootView
                        .findViewById(R.id.hometab_addmore_progressbar))
                        .setVisibility(View.GONE);
                // The footer is added before setAdapter below, which ListView requires on older
                // platform versions.
                mListView.addFooterView(mFootView);
                if (mNoMore) {
                    ((TextView) mFootView
                            .findViewById(R.id.hometab_footer_text))
                            .setText(mContext.getString(R.string.no_more_data));
                } else {
                    ((TextView) mFootView
                            .findViewById(R.id.hometab_footer_text))
                            .setText(mContext.getString(R.string.add_more));
                }
            } else {
                if (mNoMore) {
                    ((TextView) mFootView
                            .findViewById(R.id.hometab_footer_text))
                            .setText(mContext.getString(R.string.no_more_data));
                } else {
                    ((TextView) mFootView
                            .findViewById(R.id.hometab_footer_text))
                            .setText(mContext.getString(R.string.add_more));
                }
            }
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * position counts the footer too. With 5 rows, positions 0 to 4 open a line and position 5 is
     * the footer, which loads the next page only while mNoMore is false. Tapping the footer when
     * there are no more pages does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position == mBusLineNearList.size() && !mNoMore) {
            if (mFootView != null) {
                Message message = new Message();
                message.what = 11105;
                message.obj = mFootView;
                mHandler.sendMessage(message);
            }
        } else if (position <= mBusLineNearList.size() - 1) {
            mPosition = position;
            Intent intent = new Intent(mContext, BusDetailActivity.class);
            intent.putExtra("busLineNear", mBusLineNearList.get(position));
            startActivity(intent);
        }
    }

    /**
     * Each state change updates the last-refresh time label; only the loading state starts work,
     * by posting 11117.
     */
    @Override
    public void onChangeState(MyPullToRefreshListView container, int state) {
        mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
        switch (state) {
            // 正在刷新
            case MyPullToRefreshListView.STATE_LOADING:
                mHandler.sendEmptyMessage(11117);
                break;
        }
    }

    /**
     * Routes header taps: search opens a dialog over the city's stored lines, the left layout
     * opens city selection and the right button opens favorites.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchlayout:
                // The city's lines from the local database, not nearby results. A failed query
                // leaves the list empty, which ends in the toast below.
                List<BusLine> cityLines = new ArrayList<BusLine>();
                try {
                    SQLiteDatabase db = DBHelper.getInstance(mContext)
                            .getReadableDatabase();
                    BusLineTable busLineTable = new BusLineTable(db);
                    cityLines = busLineTable.queryAll(cityID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null result and an empty result are treated the same, including after a failed
                // query, and show the toast instead of an empty dialog.
                if (cityLines == null || cityLines.size() == 0) {
                    Toast.makeText(mContext, "你所选城市暂未录入公交线路", Toast.LENGTH_SHORT).show();
                } else {
                    SearchDialog dialog = new SearchDialog(mContext,
                            cityLines);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                break;
            case R.id.leftlayout:
                Intent cityIntent = new Intent(mContext, BusCitySelect.class);
                startActivity(cityIntent);
                break;
            case R.id.right_btn:
                Intent collectionIntent = new Intent(mContext,
                        BusCollectionActivity.class);
                startActivity(collectionIntent);
                break;
            case R.id.delete_btn:
                mAdBeaconImg.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the receiver and the bitmaps held by the list adapter; each step is skipped when
     * its object was never set up.
     */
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

    /** loadType: 501 首次加载, 502 刷新, 503 加载更多 */
    private void getList(final int loadType) {
        // The outer thread only checks the network and starts an inner thread for the request.
        // Every path posts a finishing message chosen by loadType: 501 sends 11113, and 503 sends
        // 11106 and then falls through to send 11118, as 502 does. Because 11118 clears
        // mIsRefreshing, refresh and load more must end there before the next load can start.
        Thread thread = new Thread() {
            @Override
            public void run() {

                if (BusCommon.verifyNetwork(mContext)) {
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                int currentPage = 1;
                                // Page numbers start at 1. First load and refresh always ask for
                                // page 1, while load more asks for the page after the last one
                                // shown. For example, last page 2 of 3 gives 3, which is >= 3, so
                                // mNoMore turns true and page 3 is still fetched.
                                switch (loadType) {
                                    case 501:
                                    case 502:
                                        currentPage = 1;
                                        break;
                                    case 503:
                                        // Without earlier page info, load more falls back to page
                                        // 1.
                                        if (mBusLineNear != null
                                                && mBusLineNear.mPageInfo != null) {
                                            currentPage = mBusLineNear.mPageInfo.currentPage + 1;
                                            if (currentPage >= mBusLineNear.mPageInfo.totalPage) {
                                                mNoMore = true;
                                                break;
                                            } else {
                                                mNoMore = false;
                                            }
                                        }
                                        break;
                                }
                                // Only a successful response replaces mBusLineNear, so its mPageInfo,
                                // which the next load more and updateListView read, is the last page shown.
                                BusLineNearList busLineNearList = BusCommon.getFimilarInfo()
                                        .getBusLineNearList(currentPage);
                                if (busLineNearList != null) {
                                    if (busLineNearList.mState != null
                                            && busLineNearList.mState.code == 0
                                            && busLineNearList.mBusLineNearList != null) {
                                        if (busLineNearList.mPageInfo != null) {
                                            // Recomputed from the new response, so this value
                                            // decides the footer, not the estimate made above. A
                                            // response without page info counts as the last page.
                                            if (currentPage >= busLineNearList.mPageInfo.totalPage) {
                                                mNoMore = true;
                                            } else {
                                                mNoMore = false;
                                            }
                                        } else {
                                            mNoMore = true;
                                        }
                                        // Only load more keeps the rows already shown; first load
                                        // and refresh replace them. The adapter's list changes on
                                        // the main thread, before the finishing message below.
                                        mBusLineNear = busLineNearList;
                                        FeatureFunction.postPage(mHandler, mBusLineNearList,
                                                busLineNearList.mBusLineNearList, loadType == 503);
                                    } else {
                                        // A response with a failing state shows its errorMsg when
                                        // non-empty, or else the generic load error; mBusLineNear
                                        // and the rows stay as they were.
                                        Message msg = new Message();
                                        msg.what = 11818;
                                        if (busLineNearList.mState != null
                                                && busLineNearList.mState.errorMsg != null
                                                && !busLineNearList.mState.errorMsg
                                                .equals("")) {
                                            msg.obj = busLineNearList.mState.errorMsg;
                                        } else {
                                            msg.obj = mContext.getString(R.string.load_error);
                                        }
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    // A null response posts 11818 without text, so the handler
                                    // falls back to the load error string.
                                    mHandler.sendEmptyMessage(11818);
                                }
                            } catch (BusException e) {
                                e.printStackTrace();
                                Message msg = new Message();
                                msg.what = 11307;
                                msg.obj = mContext.getString(R.string.timeout);
                                mHandler.sendMessage(msg);
                            }
                            // Runs after success and failure alike, so the pull and load-more
                            // indicators stop either way.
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
                    };
                    thread.start();
                } else {
                    // Without network the finishing message still goes out, so mIsRefreshing is
                    // cleared and the pull header closes; 11306 then shows the network toast.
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
        };
        thread.start();
    }

    /**
     * Reacts to the four registered actions on the main thread. City changes update the label and
     * cityID and then refresh the list; a points broadcast rereads the stored login; a search pick
     * looks up that line.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_REFRESH_FAVORITE_LIST)) {
                mContainer.clickrefresh();
            } else if (action.equals(ACTION_REFRESH_CITY_BUS)) {
                // A broadcast without a usable city still refreshes the list, keeping the previous
                // label and cityID.
                busCity = (BusCity) intent.getSerializableExtra("busCity");
                if (busCity != null
                        && !TextUtils.isEmpty(busCity.cityName)) {
                    mLeftTextBtn.setText(busCity.cityName);
                    cityID = busCity.cityID;
                }
                mContainer.clickrefresh();
            } else if (action.equals(ACTION_REFRESH_INTEGRAL)) {
                login = BusCommon.getLoginResult(mContext);
                if (!TextUtils.isEmpty(login.integral)) {
                    mAllIntegral
                            .setText(mContext.getString(R.string.integral) + login.integral);
                }
            } else if (action.equals(ACTION_GET_SEARCH_DIALOG)) {
                // The line id from the broadcast extra goes straight to getLineInfo, which opens
                // that line's details.
                String lineId = intent.getStringExtra("lineId");
                getLineInfo(lineId);
            } else if (action.equals("action_notify_mbeacon_list")) {

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CATEGORY_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Refreshes only when the picked category's id differs from categoryid, so
                    // choosing the same category again sends no request.
                    BaseEntity entity = (BaseEntity) data
                            .getSerializableExtra("category");
                    if (entity != null && !entity.id.equals(categoryid)) {
                        categoryid = entity.id;
                        mContainer.clickrefresh();
                    }
                }
                break;
        }
    }

    protected static final int GET_AD_MBEACON = 607;

    /**
     * Handles each message posted by the worker threads and the list listeners, so all view
     * changes happen on the main thread in the order the messages were posted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 点击或滚动到底部，加载更多
                case 11105:
                    // A load still running ends in 11118, which clears mIsRefreshing; until then
                    // no second request for the same page starts.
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
                    getList(503);
                    break;
                // 加载更多完成
                case 11106:
                    // Returns the footer to its idle look, then sets its text from mNoMore, which
                    // the finished load has just recomputed.
                    if (mFootView != null) {
                        ((ProgressBar) mFootView
                                .findViewById(R.id.hometab_addmore_progressbar))
                                .setVisibility(View.GONE);
                        TextView moreView = (TextView) mFootView
                                .findViewById(R.id.hometab_footer_text);
                        moreView.setText(R.string.add_more);
                    }
                    if (mNoMore) {
                        ((TextView) mFootView
                                .findViewById(R.id.hometab_footer_text))
                                .setText(mContext.getString(R.string.no_more_data));
                    } else {
                        ((TextView) mFootView
                                .findViewById(R.id.hometab_footer_text))
                                .setText(mContext.getString(R.string.add_more));
                    }
                    // Redraws the list so the rows appended by the page just loaded appear.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                // 加载失败
                case 11818:
                    hideProgressDialog();
                    String error_Detail = (String) msg.obj;
                    if (error_Detail != null && !error_Detail.equals("")) {
                        Toast.makeText(mContext, error_Detail,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, R.string.load_error,
                                Toast.LENGTH_LONG).show();
                    }
                    // On failure this notifies an existing adapter; before any successful page it
                    // does nothing.
                    updateListView();
                    break;
                // 加载完成
                case 11113:
                    hideProgressDialog();
                    updateListView();
                    break;
                // 下拉刷新
                case 11117:
                    // A pull while a load is running only closes the pull header; the running load
                    // finishes as usual.
                    if (mIsRefreshing) {
                        mContainer.onRefreshComplete();
                    } else {
                        mIsRefreshing = true;
                        getList(502);
                    }
                    break;
                // 显示进度框
                case 11112:
                    showProgressDialog((String) msg.obj);
                    break;
                // 刷新完成
                case 11118:
                    // Clears the load guard after refresh and load more, then closes the pull
                    // header and refreshes the list.
                    mIsRefreshing = false;
                    mContainer.onRefreshComplete();
                    updateListView();
                    break;
                // 无网络
                case 11306:
                    hideProgressDialog();
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                // 网络连接错误
                case 11307:
                    hideProgressDialog();
                    String timeoutMsg = (String) msg.obj;
                    if (timeoutMsg == null || timeoutMsg.equals("")) {
                        timeoutMsg = mContext.getString(R.string.timeout);
                    }
                    Toast.makeText(mContext, timeoutMsg, Toast.LENGTH_LONG).show();
                    // Replaces the empty-list text, so an empty list shows the timeout notice from
                    // now on.
                    emptyView.setText("网络连接超时，请检查网络");
                    break;

                case GET_AD_COUPON_SUCCESS:
	                hideProgressDialog();
	                // Ads are appended rather than replaced, so each successful coupon response
	                // adds to the strip; setDataSize then receives the new total.
	                if (mAdCoupon.mAdNearList != null && mAdCoupon.mAdNearList.size() != 0) {
	                	adNearList.addAll(mAdCoupon.mAdNearList);
                        mAdNearRecyclerView.setVisibility(View.VISIBLE);
                        mAdNearAdapter.notifyDataSetChanged();
                        mAdNearRecyclerView.setDataSize(adNearList.size());
	                }
	                break;

            }
        }

    };

}
