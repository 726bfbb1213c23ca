/*
 * Binds ShopCoupon items to discount_item rows using the holder pattern, reusing the convertView
 * the list passes in. For each coupon it writes the title, shop name, current and struck-through
 * old price, date and header image. Each is reset when its value is missing, so a recycled row
 * does not show another coupon's data. Header images go through this adapter's own ImageLoader,
 * whose bitmap map getImageBuffer exposes, and a row shows a placeholder drawable until that map
 * holds the bitmap for its URL.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.ShopCoupon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class DiscountAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<ShopCoupon> mData;
	private Context mContext;
	private ImageLoader mImageLoader;
	private Handler mHandler = null ;

	public DiscountAdapter(Context context, List<ShopCoupon> shopDiscountList ,Handler handler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = shopDiscountList;
		mImageLoader = new ImageLoader();
		mHandler = handler;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the loader's map of bitmaps keyed by image URL, the same map getView checks before
	 * showing the placeholder.
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.discount_item, null);
			mHolder = new ViewHolder();
			mHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
			mHolder.mHeaderView = (ImageView) convertView.findViewById(R.id.header);
			mHolder.mShopName = (TextView) convertView.findViewById(R.id.shop_name);
			mHolder.mMoneyTextView = (TextView) convertView.findViewById(R.id.money);
			mHolder.mOldMoneyTextView = (TextView) convertView.findViewById(R.id.old_money);
			mHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.time);
			// The strike-through is set once when the row is inflated and stays on the reused
			// view; setFlags replaces the paint's other flags rather than adding to them.
			mHolder.mOldMoneyTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			// The shop name's background alpha is set to 110 out of 255, once per inflated row.
			mHolder.mShopName.getBackground().setAlpha(110);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ShopCoupon shopdiscount = mData.get(position);
		// A missing word clears the title instead of leaving the text a recycled row had.
		if (!TextUtils.isEmpty(shopdiscount.word)) {
			mHolder.mTitleTextView.setText(shopdiscount.word);
		} else {
			mHolder.mTitleTextView.setText("");
		}
		// Without a nickname the shop name view is set to GONE, so it takes no space in the row.
		if (!TextUtils.isEmpty(shopdiscount.nickname)) {
			mHolder.mShopName.setVisibility(View.VISIBLE);
			mHolder.mShopName.setText(shopdiscount.nickname);
		} else {
			mHolder.mShopName.setVisibility(View.GONE);
		}
		// Each price is set or cleared, and the old price shown again, so a recycled row does not
		// keep the previous coupon's prices.
		if (!TextUtils.isEmpty(shopdiscount.newMoney)) {
			mHolder.mMoneyTextView.setText(new StringBuilder(mContext.getString(R.string.price_icon)).append(shopdiscount.newMoney));
		} else {
			mHolder.mMoneyTextView.setText("");
		}
		if (!TextUtils.isEmpty(shopdiscount.oldMoney)) {
			mHolder.mOldMoneyTextView.setVisibility(View.VISIBLE);
			mHolder.mOldMoneyTextView.setText(new StringBuilder(mContext.getString(R.string.price_icon)).append(shopdiscount.oldMoney));
		} else {
			mHolder.mOldMoneyTextView.setText("");
		}
		
		//当新价为空，旧价存在时新价=旧价并隐藏旧价
		if (!TextUtils.isEmpty(shopdiscount.oldMoney)&&TextUtils.isEmpty(shopdiscount.newMoney)) {
			mHolder.mMoneyTextView.setText(new StringBuilder(mContext.getString(R.string.price_icon)).append(shopdiscount.oldMoney));
			mHolder.mOldMoneyTextView.setVisibility(View.GONE);
		}
		
		// Null and zero both clear the date; otherwise the value is multiplied by 1000 as a long,
		// so 1500000000 becomes 1500000000000 without int overflow before getDateOnly formats it.
		if (shopdiscount.createtime != null && shopdiscount.createtime != 0) {
			mHolder.mTimeTextView.setText(FeatureFunction.getDateOnly((shopdiscount.createtime.longValue() * 1000L)));
		} else {
			mHolder.mTimeTextView.setText("");
		}
		if (!TextUtils.isEmpty(shopdiscount.urllarge)) {
			// The view is tagged with the URL it now shows before the load is requested.
			mHolder.mHeaderView.setTag(shopdiscount.urllarge);
			// When the buffer has no bitmap for this URL, the placeholder replaces whatever image
			// the recycled view held until the loader supplies one.
			if (mImageLoader.getImageBuffer().get(mData.get(position).urllarge) == null) {
				mHolder.mHeaderView.setImageBitmap(null);
				mHolder.mHeaderView.setImageResource(R.drawable.normal);
			}
			mImageLoader.getBitmap(mContext, mHolder.mHeaderView, null, shopdiscount.urllarge, 0, false, false);
		} else {
			mHolder.mHeaderView.setImageResource(R.drawable.normal);
		}
		return convertView;
	}

	/**
	 * getView assigns only the title, header, shop name, money, old money and time fields; the
	 * others stay null.
	 */
	static final class ViewHolder {
		TextView mAddrTextView, mCategoryTextView, mNums, mTitleTextView ,mShopName;
		TextView mMoneyTextView ,mOldMoneyTextView,mTimeTextView;
		ImageView mHeaderView;
		Button mMoreBtn;

		@Override
		public int hashCode() {
			return mAddrTextView.hashCode() + mTitleTextView.hashCode() + mShopName.hashCode() + mTimeTextView.hashCode() + mCategoryTextView.hashCode() + mMoneyTextView.hashCode() + mHeaderView.hashCode() + mNums.hashCode() + mMoreBtn.hashCode();
		}
	}
}
