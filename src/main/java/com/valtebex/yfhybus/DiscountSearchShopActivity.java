/*
 * Shows a searchable, paged list of discount shops. The user types a keyword and taps the query
 * button, getList fetches a page on a background thread, and the result comes back to mHandler on
 * the main thread as integer message codes. The handler resets the footer and pull-to-refresh
 * state and calls updateListView, which builds the adapter once and afterwards only notifies it.
 * Pull-to-refresh, scrolling to the bottom and tapping the footer also go through mHandler, so
 * mIsRefreshing, mNoMore, mDiscountShop and mDiscountShopList are read and written by both worker
 * threads and the main thread. Tapping a shop row opens ShopDiscountActivity with that shop.
 */
package com.valtebex.yfhybus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.DiscountShopAdapter;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.entity.DiscountShopList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for row taps, pull-to-refresh state changes and clicks on the title-bar
 * back and query buttons.
 */
public class DiscountSearchShopActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {

    private ListView mListView;


    /**
     * Set true when a refresh (11117) or load-more (11105) starts, and cleared only by 11118.
     * While it is true, another pull ends at once and another load-more is ignored.
     */
    private boolean mIsRefreshing = false;

    /**
     * Becomes true once the page just loaded has reached totalPage, or a page arrives without page
     * info. While true, scroll and footer taps start no load-more, and the footer reads
     * no_more_data.
     */
    private boolean mNoMore = false;

    /**
     * The one list instance handed to the adapter. Rows are added to it or replaced in it, and the
     * field is never reassigned, so notifyDataSetChanged is enough for the adapter to see new
     * rows.
     */
    private List<DiscountShop> mDiscountShopList = new ArrayList<DiscountShop>();

    private int mPosition = -1;
    public String mUid = "";

    private EditText mContentEdit = null;

    private DiscountShopAdapter mAdapter = null;

    /**
     * Stays null until the first updateListView call that has a result. Until then, the scroll and
     * footer-tap checks send no load-more.
     */
    private LinearLayout mFootView;

    public static final String ACTION_REFRESH_SHOP_LIST = "com.account.intent.action.ACTION_REFRESH_SHOP_LIST";

    /**
     * The last response whose state code was 0. Its page info sets the page number the next
     * load-more asks for.
     */
    private DiscountShopList mDiscountShop = null;
    private MyPullToRefreshListView mContainer;
    private RelativeLayout mSearchLayout;
    private TextView mRefreshViewLastUpdated;
    public String categoryid = "0";
    /**
     * Holds the trimmed query text. Every request sends it, including refreshes and load-mores, so
     * they page through the last searched term rather than the current text in the box.
     */
    public String keyword = "";
    private RelativeLayout mRightLayout;

    private boolean mIsRegisterReceiver = false;
    private static final int CATEGORY_REQUEST = 161712;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_search_shop);
        // Set before initComponent because initComponent reads the uid and strings through
        // mContext.
        mContext = this;
        initComponent();
    }

    private void initComponent() {
        mUid = BusCommon.getUid(mContext);
        // mRightTextBtn and mLeftBtn are inherited title-bar buttons; both are routed to onClick
        // below.
        setRightText(R.drawable.back_btn, mContext.getString(R.string.query), "");
        mRightTextBtn.setPadding(25, 10, 25, 10);
        mRightTextBtn.setOnClickListener(this);
        mLeftBtn.setImageResource(R.drawable.back_btn);
        mLeftBtn.setOnClickListener(this);
        mSearchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
        mSearchLayout.setOnClickListener(this);
        mContentEdit = (EditText) findViewById(R.id.searchcontent);
        mContentEdit.setHint(mContext.getString(R.string.shop_name));

        mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
        mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
        mListView = mContainer.getList();
        // A transparent cache color hint lets the list background show through while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        mContainer.setOnChangeStateListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // The count includes the footer. For example, with 20 rows getCount() is
                        // 21, so this holds when the footer at position 20 is the last visible
                        // item.
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)
                                && !mNoMore && mFootView != null) {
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

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }


    /**
     * The first call that has a result builds the adapter over mDiscountShopList and adds the
     * footer. Later calls only notify it, because the list is changed in place rather than replaced.
     */
    private void updateListView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else if (mDiscountShop != null) {
            // The list is made visible only when rows exist; an empty first result leaves it as
            // the layout set it.
            if (mDiscountShopList != null && mDiscountShopList.size() != 0) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mDiscountShop != null && mDiscountShop.mPageInfo != null) {
                // currentPage is the page just loaded. For example, page 1 of 2 is below 2, so more
                // pages remain.
                int currentPage = mDiscountShop.mPageInfo.currentPage;
                if (currentPage >= mDiscountShop.mPageInfo.totalPage) {
                    mNoMore = true;
                } else {
                    mNoMore = false;
                }
            }
            mAdapter = new DiscountShopAdapter(mContext, mDiscountShopList, null);
            // The footer is added once, before setAdapter, and offers the next page or says none is left.
            if (mListView.getFooterViewsCount() == 0) {
                mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
                mFootView.findViewById(R.id.hometab_addmore_progressbar).setVisibility(View.GONE);
                mListView.addFooterView(mFootView);
            }
            ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                    .getString(mNoMore ? R.string.no_more_data : R.string.add_more));
            mListView.setAdapter(mAdapter);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows fill positions 0 to size - 1, so this position is the footer. For example, with 10
        // rows a tap at position 10 asks for the next page.
        if (position == mDiscountShopList.size()) {
            if (!mNoMore && mFootView != null) {
                Message message = new Message();
                message.what = 11105;
                message.obj = mFootView;
                mHandler.sendMessage(message);
            }
        } else if (position <= mDiscountShopList.size() - 1) {
            // Remembers which row was opened.
            mPosition = position;
            Intent intent = new Intent(mContext, ShopDiscountActivity.class);
            // The extra requires DiscountShop to be Serializable or Parcelable.
            intent.putExtra("shop", mDiscountShopList.get(position));
            startActivity(intent);
        }
    }


    @Override
    public void onChangeState(MyPullToRefreshListView container, int state) {
        // The last-updated label is refreshed on every state change, not only when loading starts.
        mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
        switch (state) {
            // refreshing
            case MyPullToRefreshListView.STATE_LOADING:
                mHandler.sendEmptyMessage(11117);
                break;
            default:
                break;
        }
    }


    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 刷新
                case 11117:
                    // A pull made while a request is running is closed at once instead of starting
                    // a second request.
                    if (mIsRefreshing) {
                        mContainer.onRefreshComplete();
                    } else {
                        mIsRefreshing = true;
                        getList(502);
                    }
                    break;

                // refresh finished
                case 11118:
                    // Sent after every refresh and load-more, whether it succeeded, failed or
                    // threw, so the flag and the pull-to-refresh animation are always reset. It
                    // then refreshes the list.
                    mIsRefreshing = false;
                    mContainer.onRefreshComplete();
                    updateListView();
                    break;

                // network unavailable
                case 11306:
                    hideProgressDialog();
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;

                // server reported an error
                case 11818:
                    hideProgressDialog();
                    String error_Detail = (String) msg.obj;
                    // A null or empty message, as when the response itself was null, falls back to
                    // the generic load_error text.
                    if (error_Detail == null || error_Detail.equals("")) {
                        Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                    }
                    break;

                // show progress dialog
                case 11112:
                    showProgressDialog((String) msg.obj);
                    break;

                // hide progress dialog
                case 11113:
                    // Sent after a first load (501) finishes, whatever its outcome.
                    hideProgressDialog();
                    updateListView();
                    break;

                // request failed with an exception
                case 11307:
                    hideProgressDialog();
                    String timeoutMsg = (String) msg.obj;
                    if (timeoutMsg == null || timeoutMsg.equals("")) {
                        // An empty message falls back to the timeout text.
                        timeoutMsg = mContext.getString(R.string.timeout);
                    }
                    Toast.makeText(mContext, timeoutMsg, Toast.LENGTH_LONG).show();
                    break;

                // load more
                case 11105:
                    // A load-more while a request is still running is dropped, so the same page is not
                    // requested twice; 11118 clears the flag.
                    if (mIsRefreshing) {
                        break;
                    }
                    mIsRefreshing = true;
                    // The footer arrives in msg.obj from the scroll listener or from onItemClick;
                    // it is always mFootView.
                    LinearLayout footView = (LinearLayout) msg.obj;
                    ProgressBar pb = (ProgressBar) footView
                            .findViewById(R.id.hometab_addmore_progressbar);
                    pb.setVisibility(View.VISIBLE);
                    TextView more = (TextView) footView.findViewById(R.id.hometab_footer_text);
                    more.setText(mContext.getString(R.string.add_more_loading));
                    getList(503);
                    break;

                // load more finished
                case 11106:
                    // Load-more finished: the spinner is hidden and the text restored. This
                    // message arrives just before 11118, so the footer is reset before
                    // mIsRefreshing is cleared.
                    if (mFootView != null) {
                        ProgressBar progressBar = (ProgressBar) mFootView
                                .findViewById(R.id.hometab_addmore_progressbar);
                        progressBar.setVisibility(View.GONE);
                        TextView moreView = (TextView) mFootView
                                .findViewById(R.id.hometab_footer_text);
                        moreView.setText(R.string.add_more);
                    }
                    // Overrides the text set above so that it shows no_more_data when the last
                    // page has been reached.
                    if (mNoMore) {
                        ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                                .getString(R.string.no_more_data));
                    } else {
                        ((TextView) mFootView.findViewById(R.id.hometab_footer_text)).setText(mContext
                                .getString(R.string.add_more));
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.right_text_btn:
                // Kept in a field so that later refreshes and load-mores reuse this term. An empty
                // or all-space entry only shows a toast and sends no request.
                keyword = mContentEdit.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(mContext, mContext.getString(R.string.please_input_keyword), Toast.LENGTH_SHORT).show();
                } else {
                    // A new search loads page 1 as a refresh does, so the rows for the old term
                    // are replaced.
                    getList(502);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Releases the bitmaps held by the adapter. This is skipped if no result ever built
            // the adapter.
            FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
        }
    }

    // loadType: 501 first load, 502 refresh, 503 load more
    private void getList(final int loadType) {
        // The outer thread checks the network off the main thread and then starts a second thread
        // for the request. Results reach the views only through mHandler messages.
        new Thread() {
            @Override
            public void run() {
                if (BusCommon.verifyNetwork(mContext)) {
                    new Thread() {
                        public void run() {
                            try {
                                int currentPage = 1;

                                switch (loadType) {
                                    case 501:
                                        currentPage = 1;
                                        break;
                                    case 502:
                                        currentPage = 1;
                                        break;
                                    case 503:
                                        if (mDiscountShop != null
                                                && mDiscountShop.mPageInfo != null) {
                                            // For example, after page 2 of 5 this asks for page 3,
                                            // and mNoMore stays false because 3 < 5. After page 4
                                            // of 5 it asks for page 5 and sets mNoMore before the
                                            // response arrives.
                                            currentPage = mDiscountShop.mPageInfo.currentPage + 1;
                                            if (currentPage >= mDiscountShop.mPageInfo.totalPage) {
                                                mNoMore = true;
                                            } else {
                                                mNoMore = false;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Only a successful result replaces mDiscountShop, so the next
                                // load-more counts pages from the last page actually shown.
                                DiscountShopList shopList = BusCommon.getFimilarInfo().getDiscountSearchShopList(keyword, currentPage);
                                // A null response sends 11818 with no text, which the handler
                                // turns into the generic load error.
                                if (shopList != null) {
                                    if (shopList.mState != null
                                            && shopList.mState.code == 0) {
                                        mDiscountShop = shopList;
                                        if (shopList.mPageInfo != null) {
                                            // For example, requesting page 3 when totalPage is 3
                                            // marks the end, and the footer switches to
                                            // no_more_data.
                                            if (currentPage >= shopList.mPageInfo.totalPage) {
                                                mNoMore = true;
                                            } else {
                                                mNoMore = false;
                                            }
                                        } else {
                                            // A page without page info is treated as the last one.
                                            mNoMore = true;
                                        }
                                        // A first load or refresh (501, 502) replaces the rows,
                                        // while a load-more appends them. The list is changed on
                                        // the main thread, before the finish message below, because
                                        // the adapter holds this same instance.
                                        FeatureFunction.postPage(mHandler, mDiscountShopList,
                                                shopList.mDiscountShopList, loadType == 503);
                                    } else {
                                        Message msg = new Message();
                                        msg.what = 11818;
                                        // The server's own error text is used when present;
                                        // otherwise the generic load_error string is sent.
                                        if (shopList.mState != null
                                                && shopList.mState.errorMsg != null
                                                && !shopList.mState.errorMsg.equals("")) {
                                            msg.obj = shopList.mState.errorMsg;
                                        } else {
                                            msg.obj = mContext.getString(R.string.load_error);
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
                                // A BusException is reported as a timeout. The finish messages
                                // below are still sent.
                                msg.obj = mContext.getString(R.string.timeout);
                                mHandler.sendMessage(msg);
                            }
                            // These run after a success, an error response or a BusException
                            // alike, so the loading state is always wound down.
                            switch (loadType) {
                                case 501:
                                    mHandler.sendEmptyMessage(11113);
                                    break;
                                case 503:
                                    // A load-more sends 11106 and then 11118, in that order,
                                    // through the same handler.
                                    mHandler.sendEmptyMessage(11106);
                                    // falls through
                                case 502:
                                    mHandler.sendEmptyMessage(11118);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }.start();
                } else {
                    // With no network the finish messages still go out, so the spinner and flags
                    // reset even though no request was made. The network toast comes after them.
                    switch (loadType) {
                        case 501:
                            mHandler.sendEmptyMessage(11113);
                            break;
                        case 503:
                            mHandler.sendEmptyMessage(11106);
                            // falls through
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
