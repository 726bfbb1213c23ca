/*
 * Shows one goods item passed in the launching Intent's "goods" extra: its name, creation date,
 * price, description and thumbnail. onCreate inflates the layout, sets mContext and calls
 * initComponent. initComponent binds the views, keeps the content layout hidden, then calls
 * setUiValue, which reveals and fills the layout only when an item is present. Tapping the
 * thumbnail opens ShowImageActivity with the large image URL, and the back button finishes.
 * mHandler turns messages into progress dialogs and toasts, and onDestroy frees the bitmaps held
 * in the ImageLoader buffer.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.ShopGoods;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.LinkedList;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mHeader;
	public ShopGoods mShopGoods;
	private LinearLayout mWholeLayout;
	private TextView mCouponNameView;
	private TextView mEndTimeView;
	private TextView mOldPriceView;
	private TextView mPriceView;
	private TextView mDescriptionView;
	private TextView mIntroduce;// 需要了解的信息
	private TextView mUpdateTimeView;

	LinkedList<View> mDetailList;

	public int mPageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_detail);
		// mContext is set before initComponent because initComponent and setUiValue read strings
		// and load images through it.
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		// The extra may be absent, which leaves mShopGoods null; setUiValue then leaves the whole
		// layout hidden.
		mShopGoods=(ShopGoods) this.getIntent().getSerializableExtra("goods");
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.goods_detail));
		mLeftBtn.setOnClickListener(this);
		mWholeLayout = (LinearLayout) findViewById(R.id.wholelayout);
		// The layout stays hidden until setUiValue finds an item, so a missing extra gives an
		// empty screen rather than placeholder fields.
		mWholeLayout.setVisibility(View.GONE);
		mCouponNameView = (TextView) findViewById(R.id.name);
		mEndTimeView = (TextView) findViewById(R.id.time);
		mPriceView = (TextView) findViewById(R.id.money);
		mIntroduce = (TextView) findViewById(R.id.must);
		mOldPriceView = (TextView) findViewById(R.id.old_money);
		mOldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 添加删除线
		mOldPriceView.setVisibility(View.GONE);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mIntroduce.setText(mContext.getString(R.string.goods_introduce));
		mHeader = (ImageView) findViewById(R.id.header);
		mHeader.setOnClickListener(this);
		setUiValue();
	}
	
	
	
	/**
	 * Each field is written only when its source is non-empty, or non-zero for createtime, so
	 * otherwise the view keeps the text from the layout.
	 */
	protected void setUiValue() {
		if (mShopGoods != null) {
			mWholeLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mShopGoods.goodsName)) {
				mCouponNameView.setText(mShopGoods.goodsName);
			}
			if (mShopGoods.createtime != 0) {
				// createtime holds seconds (a long), and the date is formatted from milliseconds.
				mEndTimeView.setText(FeatureFunction.getDateOnly(mShopGoods.createtime*1000l));
			}
			if (!TextUtils.isEmpty(mShopGoods.goodsMoney)) {
				// Example: goodsMoney "25" is shown as the price_icon string followed directly by
				// "25".
				mPriceView.setText(mContext.getString(R.string.price_icon)
						+ mShopGoods.goodsMoney);
			}
			if (!TextUtils.isEmpty(mShopGoods.goodsIntroduce)) {
				mDescriptionView.setText(mShopGoods.goodsIntroduce);
			}
			if (!TextUtils.isEmpty(mShopGoods.urlsmall)) {
				mHeader.setTag(mShopGoods.urlsmall);
				// A URL with no entry in the loader's buffer has no bitmap held yet, so the
				// default drawable fills the view before getBitmap is called.
				if (mImageLoader.getImageBuffer().get(mShopGoods.urlsmall) == null) {
					mHeader.setImageBitmap(null);
					mHeader.setImageResource(R.drawable.normal);
				}
				mImageLoader.getBitmap(mContext, mHeader, null, mShopGoods.urlsmall, 0, false, false);
			}else {
				mHeader.setImageResource(R.drawable.normal);
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A field initialiser runs before onCreate, so the loader exists when setUiValue first uses
	 * it, and onDestroy later frees its buffer.
	 */
	private ImageLoader mImageLoader = new ImageLoader();
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.header:
			// The viewer opens only when a large image URL exists; otherwise the tap does nothing.
			if (!TextUtils.isEmpty(mShopGoods.urllarge)) {
				Intent intent = new Intent(mContext, ShowImageActivity.class);
				intent.putExtra("imageurl", mShopGoods.urllarge);
				startActivity(intent);
			}
		default:
			break;
		}
	}
	/**
	 * Hides the soft keyboard using the window token of the focused view; it does nothing when no
	 * view has focus or the input service is unavailable.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager!=null && activity.getCurrentFocus()!=null){
	        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	               
	    } 
    }
	
	String num="0";
	String look="0";
	private static final int SEND_COMMENT_SUCCESS=12435;
	private static final int SEND_COMMENT_FAILED=12436;
	/**
	 * The Handler is created with the activity on the main thread, so its cases may show dialogs
	 * and toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			case 11113:
				hideProgressDialog();
				break;
			case 11306:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;

			// A null or empty obj falls back to the load_error text; otherwise the given text is
			// shown.
			case 11818:
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 11307:
				// A null or empty obj is replaced with the timeout string before the toast is
				// shown.
				String errorMsg = (String) msg.obj;

				if (errorMsg == null || errorMsg.equals("")) {
					errorMsg = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				break;
			case SEND_COMMENT_FAILED:
				hideProgressDialog();
				Toast.makeText(mContext, mContext.getString(R.string.send_comment_failed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	public static final int ADD_CART_SUCCESS=0xf6e6;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps in the loader's buffer are freed when the screen is destroyed, and then a
		// garbage collection is requested.
		if(mImageLoader!=null){
			FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		}
		System.gc();
	}

	protected static final int GET_SHOP_COUPON_SUCCESS = 320;
}
