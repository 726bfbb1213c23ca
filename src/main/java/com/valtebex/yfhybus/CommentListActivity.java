/*
 * Shows the paged comments for the shop passed in the "shop" intent extra, and lets the user rate
 * the shop and post a comment. Loading starts in onCreate through the pull-to-refresh container. A
 * pull sends 11117, which runs getList(502), and reaching the footer sends 11105, which runs
 * getList(503). Network work runs on background threads that report back only through mHandler,
 * which updates the footer, the flags and the adapter on the UI thread. mComment, mCommentList,
 * mIsRefreshing and mNoMore are shared between those threads and the handler. Posting runs
 * onClick, then submitComment, then SEND_COMMENT_SUCCESS, which reloads the first page and
 * broadcasts a comment-count refresh.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.CommentAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.Comment;
import com.valtebex.yfhybus.entity.CommentList;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;
import com.valtebex.yfhybus.widget.ResizeLayout;

import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MyPullToRefreshListView.OnChangeStateListener, View.OnClickListener {
	/**
	 * Handler codes for the posting result, kept apart from the 111xx codes so they cannot clash
	 * in the same switch.
	 */
	private static final int SEND_COMMENT_SUCCESS = 12435;
	private static final int SEND_COMMENT_FAILED = 12436;
	/**
	 * Registered in onCreate; receiving it reloads the list through clickrefresh.
	 */
	public static final String ACTION_REFRESH_FAVORITE_LIST = "com.account.intent.action.ACTION_REFRESH_FAVORITE_LIST";
	private static final int ADD_ZAN_FAILED = 54312;
	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	private CommentAdapter mAdapter;
	/**
	 * Set when a 502 or 503 load starts and cleared only by 11118. While it is true, a pull just
	 * closes the header and a load-more request is dropped.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * True once the loaded page is at or past totalPage, or when page info is missing. It stops
	 * load-more triggers and switches the footer text.
	 */
	private boolean mNoMore = false;
	/**
	 * The same instance is handed to CommentAdapter, so pages are written into this list in place
	 * rather than replacing it.
	 */
	private List<Comment> mCommentList = new ArrayList<Comment>();
	private LinearLayout mFootView;
	/**
	 * Last successful response; its mPageInfo.currentPage is the base for the next 503 page.
	 */
	private CommentList mComment;
	/**
	 * Set to -1 here and not read or changed anywhere else in this class.
	 */
	private int mPosition = -1;
	public String mUid = "";
	public String categoryid = "0";
	public String favortype = "";
	private ImageLoader mImageLoader = new ImageLoader();
	private boolean mIsRegisterReceiver = false;
	private EditText mCommentEdit;
	private RatingBar commentLevelBar, shopLevelBar;
	private DiscountShop shop;
	private Button mMsgSendBtn;
	private LinearLayout mImgLayout;
	private ResizeLayout mRootLayout;
	private TextView mRefreshViewLastUpdated;
	public boolean mIsFavorite, mIsZan = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		mContext = this;
		initComponent();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_FAVORITE_LIST);
		registerReceiver(mReceiver, filter);
		mIsRegisterReceiver = true;
		mContainer.clickrefresh();
	}

	private void initComponent() {
		mUid = BusCommon.getUid(mContext);
		// getList and submitComment dereference shop.shopID, so this extra must be present for
		// either to run.
		shop = (DiscountShop) getIntent().getSerializableExtra("shop");
		setRightText(R.drawable.back_btn, null,
				mContext.getString(R.string.comment_list));
		mLeftBtn.setOnClickListener(this);
		mMsgSendBtn = (Button) findViewById(R.id.chat_box_btn_send);
		mMsgSendBtn.setText(mContext.getString(R.string.send));
		mMsgSendBtn.setOnClickListener(this);
		mCommentEdit = (EditText) findViewById(R.id.chat_box_edit_keyword);
		mCommentEdit.setOnClickListener(this);
		commentLevelBar = (RatingBar) findViewById(R.id.comment_ratingbar);
		shopLevelBar = (RatingBar) findViewById(R.id.shop_ratingbar);
		// The shop rating is display only. commentLevelBar is the bar the user rates with.
		shopLevelBar.setIsIndicator(true);
		if (shop != null) {
			try {
				// A value such as "4.5" shows four and a half stars; a non-numeric value leaves
				// the bar at its layout default.
				shopLevelBar.setRating(Float.parseFloat(shop.shoplevel));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		mRootLayout = (ResizeLayout) findViewById(R.id.rootlayout);
		mRootLayout
				.setOnResizeListener(new ResizeLayout.OnResizeListener() {

					@Override
					public void onResize(int w, int h, int oldw, int oldh) {
					}
				});
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mListView = mContainer.getList();
		// A cache colour hint of 0 is transparent, so the list background shows through while
		// scrolling.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mContainer.setOnChangeStateListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Reached the last row: request the next page
					if (view.getLastVisiblePosition() == (view.getCount() - 1)
							&& !mNoMore && mFootView != null) {
						Message message = new Message();
						message.what = 11105;
						message.obj = mFootView;
						mHandler.sendMessage(message);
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
	 * The first call after a response builds the adapter and the footer. Later calls only notify
	 * the adapter. If no load has succeeded yet, mComment is null and nothing is built.
	 */
	private void updateListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		} else {

			if (mComment != null) {
			
				if (mCommentList != null && mCommentList.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				}
				mAdapter = new CommentAdapter(mContext, mCommentList);
				// The footer is added once, before setAdapter, which older ListView versions
				// require; mFootView stays null until then.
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
				// Reached only while mAdapter was null, so the adapter is attached a single time.
				mListView.setAdapter(mAdapter);
			}
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer row sits right after the last comment
		if (position == mCommentList.size()) {
			if (!mNoMore && mFootView != null) {
				Message message = new Message();
				message.what = 11105;
				message.obj = mFootView;
				mHandler.sendMessage(message);
			}
		}
	}
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// The time label is refreshed on every state change, not only when loading starts.
		mRefreshViewLastUpdated.setText(FeatureFunction.getRefreshTime());
		switch (state) {
		case MyPullToRefreshListView.STATE_LOADING:
			mHandler.sendEmptyMessage(11117);
			break;
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread; worker threads touch views only by sending messages here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11106:
				// Loading the next page finished
				if (mFootView != null) {
					((ProgressBar) mFootView
							.findViewById(R.id.hometab_addmore_progressbar))
							.setVisibility(View.GONE);
					TextView moreView = (TextView) mFootView
							.findViewById(R.id.hometab_footer_text);

					moreView.setText(R.string.add_more);
				}
				// mFootView is non-null here, because 11106 follows only a 503 load, which starts
				// only from an 11105 message carrying a non-null footer.
				if (mNoMore) {
					((TextView) mFootView
							.findViewById(R.id.hometab_footer_text))
							.setText(mContext
									.getString(R.string.no_more_data));
				} else {
					((TextView) mFootView
							.findViewById(R.id.hometab_footer_text))
							.setText(mContext
									.getString(R.string.add_more));
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11818:
				// Request failed with an optional server message
				hideProgressDialog();
				// obj is null when the failure came through sendEmptyMessage, which falls back to
				// load_error.
				String errormsg = (String) msg.obj;
				if (errormsg != null && !errormsg.equals("")) {
					Toast.makeText(mContext,
							errormsg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 11117:
				// Pull-to-refresh triggered
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getList(502);
				}
				break;
			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 11118:
				// Refresh finished
				mIsRefreshing = false;
				mContainer.onRefreshComplete();
				updateListView();
				break;
			case 11105:
				// A load-more while a request is still running is dropped, so the same page is not
				// requested twice; 11118 clears the flag.
				if (mIsRefreshing) {
					break;
				}
				mIsRefreshing = true;
				// Load the next page
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView
						.findViewById(R.id.hometab_addmore_progressbar);

				pb.setVisibility(View.VISIBLE);
				TextView more = (TextView) footView
						.findViewById(R.id.hometab_footer_text);

				more.setText(mContext.getString(R.string.add_more_loading));
				getList(503);
				break;
			case 11307:
				// Request timed out
				hideProgressDialog();
				String timeoutMsg = (String) msg.obj;
				if (timeoutMsg == null || timeoutMsg.equals("")) {
					timeoutMsg = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeoutMsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 11112:
				// Shown before posting; the dialog is hidden by the success, failure, 11818, 11306
				// and 11307 cases.
				showProgressDialog((String) msg.obj);
				break;
			case 11113:
				// Ends a 501 load by hiding the dialog and starting a pull refresh.
				hideProgressDialog();
				mContainer.clickrefresh();
				break;
			case SEND_COMMENT_SUCCESS:
				hideProgressDialog();
				mCommentEdit.setText("");
				Toast.makeText(mContext,
						mContext.getString(R.string.send_comment_success),
						Toast.LENGTH_SHORT).show();

				// Reloads the first page so the new comment appears, then tells other receivers
				// that the comment count changed.
				getList(502);
				sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_COMMENT_COUNT"));
				break;
			case SEND_COMMENT_FAILED:
				hideProgressDialog();
				Toast.makeText(mContext,
						mContext.getString(R.string.send_comment_failed),
						Toast.LENGTH_SHORT).show();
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
		case R.id.chat_box_btn_send:
			hideSoftKeyboard();
			// Trimmed, so input made only of whitespace counts as empty.
			String content = mCommentEdit.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast(mContext
						.getString(R.string.please_input_comment_content));
				break;
			}
			// The cast truncates, so a rating of 3.5 is sent as "3".
			String level = String.valueOf((int) commentLevelBar.getRating());
			Message message = new Message();
			message.what = 11112;
			message.obj = mContext.getString(R.string.send_loading);
			// Queued before the thread starts; messages run in order, so the dialog is shown
			// before any result message is handled.
			mHandler.sendMessage(message);
			submitComment(level, content);
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering only a registered receiver avoids the IllegalArgumentException that
		// unregisterReceiver throws otherwise.
		if (mIsRegisterReceiver) {
			unregisterReceiver(mReceiver);
		}
		if (mAdapter != null) {
			// Releases the adapter's bitmap buffer when the screen is destroyed.
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter in onCreate holds only this action, so registered broadcasts take this
			// branch.
			if (intent.getAction().equals(
					ACTION_REFRESH_FAVORITE_LIST)) {
				mContainer.clickrefresh();
			} else {
				String id = intent.getStringExtra("id");
			}
		}
	};

	// loadType: 501 first load, 502 refresh, 503 next page
	private void getList(final int loadType) {
		// The outer thread checks the network off the UI thread; only when that check passes does
		// it start a second thread for the request.
		new Thread() {
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					new Thread() {
						@Override
						public void run() {
							try {
								// For example, a 503 load after page 2 of 5 asks for page 3 and
								// leaves mNoMore false; after page 4 it asks for page 5 and sets
								// mNoMore.
								int currentPage = 1;
								switch (loadType) {
								case 501:
									currentPage = 1;
									break;
								case 502:
									currentPage = 1;
									break;
								case 503:
									// With no earlier response, a 503 load falls back to page 1.
									if (mComment != null && mComment.mPageInfo != null) {
										currentPage = mComment.mPageInfo.currentPage + 1;
										if (currentPage >= mComment.mPageInfo.totalPage) {
											mNoMore = true;
										} else {
											mNoMore = false;
										}
									}
									break;
								}
								// Only a successful response replaces mComment, so the next 503
								// load counts from the last page shown.
								CommentList commentList = BusCommon.getFimilarInfo().getCommentList(shop.shopID, currentPage);
								if (commentList != null) {
									if (commentList.mState != null && commentList.mState.code == 0) {
										mComment = commentList;
										if (mComment.mPageInfo != null) {
											// With totalPage 3, loading page 3 sets mNoMore, so
											// the footer shows no_more_data.
											if (currentPage >= mComment.mPageInfo.totalPage) {
												mNoMore = true;
											} else {
												mNoMore = false;
											}
										} else {
											// A response without page info is treated as the only
											// page.
											mNoMore = true;
										}
										// Only first-page loads (501 and 502) are saved locally;
										// later pages are not.
										if (mComment.mCommentList != null && loadType != 503) {
											BusCommon.saveCommentList(mContext, mComment, "1");
										}
										// Only 501 and 502 start from an empty list. A 503 load
										// appends to the rows already shown. The adapter's list
										// changes on the main thread, before the completion message.
										FeatureFunction.postPage(mHandler, mCommentList,
												commentList.mCommentList, loadType == 503);
									} else {
										Message msg = new Message();
										msg.what = 11818;
										if (commentList.mState != null && commentList.mState.errorMsg != null && !commentList.mState.errorMsg.equals("")) {
											msg.obj = commentList.mState.errorMsg;
										} else {
											msg.obj = mContext.getString(R.string.load_error);
										}
										mHandler.sendMessage(msg);
									}
								} else {
									// A null response sends no text, so the handler shows the
									// generic load error.
									mHandler.sendEmptyMessage(11818);
								}

							} catch (BusException e) {
								// A BusException is reported to the user as a timeout.
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 11307;
								msg.obj = mContext.getString(R.string.timeout);
								mHandler.sendMessage(msg);
							}
							// Completion messages follow both success and failure. A 503 load
							// sends 11106 to reset the footer, then 11118 to clear mIsRefreshing
							// and refresh the list.
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								break;
							case 502:
								mHandler.sendEmptyMessage(11118);
								break;
							case 503:
								mHandler.sendEmptyMessage(11106);
								mHandler.sendEmptyMessage(11118);
								break;
							}

						}
					}.start();
				} else {
					// Without a network, the same completion messages still reset the flag and
					// footer before the network error toast.
					switch (loadType) {
					case 501:
						mHandler.sendEmptyMessage(11113);
						break;
					case 502:
						mHandler.sendEmptyMessage(11118);
						break;
					case 503:
						mHandler.sendEmptyMessage(11106);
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
	
	/**
	 * Posts the rating and text for the shop. A state code of 0 counts as success. Any other
	 * state, or a null one, sends 11818 with the server message or send_comment_failed. An
	 * exception sends 11307 and no network sends 11306, and each of these cases hides the progress
	 * dialog.
	 */
	private void submitComment(final String level, final String content) {
		new Thread() {
			public void run() {
				if (BusCommon.verifyNetwork(mContext)) {
					try {
						AppState state = BusCommon.getFimilarInfo().publishComment(shop.shopID, level, content);
						
						if (state != null && state.code == 0) {
							mHandler.sendEmptyMessage(SEND_COMMENT_SUCCESS);
						} else {
							Message message = new Message();
							message.what = 11818;
							if (state != null && state.errorMsg != null && !state.errorMsg.equals("")) {
								message.obj = state.errorMsg;
							} else {
								message.obj = mContext.getString(R.string.send_comment_failed);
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
	public void hideSoftKeyboard() {
		hideSoftKeyboard(getCurrentFocus());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The keyboard is hidden on the back key's down event, before default handling runs.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			hideSoftKeyboard();
		}
		return super.dispatchKeyEvent(event);
	}
	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when no view has focus; in that case nothing is hidden.
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
