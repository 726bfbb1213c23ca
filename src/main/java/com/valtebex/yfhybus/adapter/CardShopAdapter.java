/*
 * Binds discount shop entries to list rows showing name, distance, introduction, category, total
 * consumption and a header image. Each text field is set only when its source value is present.
 * The header image goes through an ImageLoader whose bitmap buffer, keyed by the headimg string,
 * is exposed by getImageBuffer. Rows are recycled through convertView, with a ViewHolder kept in
 * the view tag.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class CardShopAdapter extends BaseAdapter {
	static final class ViewHolder {
		TextView mAddrTextView;
		TextView mTitleTextView;
		TextView mSeason;
		TextView mDistanceTextView;
		TextView mCountTextView;
		TextView mCategoryTextView;
		ImageView mHeaderView;
		Button mMoreBtn;
		TextView mDesTextView;
		TextView mNums;

		@Override
		public int hashCode() {
			return mAddrTextView.hashCode() + mTitleTextView.hashCode()
					+ mSeason.hashCode() + mCountTextView.hashCode()
					+ mCategoryTextView.hashCode() + mDesTextView.hashCode()
					+ mHeaderView.hashCode() + mNums.hashCode()
					+ mMoreBtn.hashCode();
		}
	}

	private final LayoutInflater mInflater;
	private List<DiscountShop> mData;
	private Context mContext;
	/**
	 * Holds the bitmap buffer, keyed by headimg string, that getView checks before requesting an
	 * image.
	 */
	private ImageLoader mImageLoader;
	private Handler mHandler = null;

	public CardShopAdapter(Context context,
			List<DiscountShop> mDiscountShopList, Handler mHandler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = mDiscountShopList;
		mImageLoader = new ImageLoader();
		this.mHandler = mHandler;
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

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.card_user_item, null);
			holder = new ViewHolder();
			holder.mTitleTextView = (TextView) convertView
					.findViewById(R.id.title);
			holder.mDistanceTextView = (TextView) convertView
					.findViewById(R.id.distance);
			holder.mHeaderView = (ImageView) convertView
					.findViewById(R.id.header);
			holder.mDesTextView = (TextView) convertView.findViewById(R.id.des);
			holder.mCountTextView = (TextView) convertView
					.findViewById(R.id.count);
			holder.mCategoryTextView = (TextView) convertView
					.findViewById(R.id.shop_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DiscountShop cardshop = mData.get(position);
		if (cardshop.nickname != null) {
			holder.mTitleTextView.setText(cardshop.nickname);
		}

		// The distance text comes from FeatureFunction.getDistance, applied to the raw distance
		// value.
		if (cardshop.distance != null) {
			holder.mDistanceTextView.setText(FeatureFunction
					.getDistance(cardshop.distance));

		}

		if (cardshop.introduce != null) {
			holder.mDesTextView.setText(cardshop.introduce);
		}

		if (cardshop.typeName != null) {
			holder.mCategoryTextView.setText(cardshop.typeName);
		}

		// Example: moneyALL "120" shows the consume_cash label, a full-width colon, then "120元";
		// an empty or null value leaves the field as it was.
		if (!TextUtils.isEmpty(cardshop.moneyALL)) {
			holder.mCountTextView.setText(mContext
					.getString(R.string.consume_cash) + "：" + cardshop.moneyALL + "元");

		}

		if (!TextUtils.isEmpty(cardshop.headimg)) {
			// The image view is tagged with its headimg string, and the loader receives both the
			// view and that same string.
			holder.mHeaderView.setTag(cardshop.headimg);

			// With no buffered bitmap for this headimg, the recycled view is reset to the default
			// drawable instead of keeping an earlier row's image. getBitmap is called whether or
			// not the buffer already holds the bitmap.
			if (mImageLoader.getImageBuffer().get(mData.get(position).headimg) == null) {
				holder.mHeaderView.setImageBitmap(null);
				holder.mHeaderView.setImageResource(R.drawable.normal);
			}

			mImageLoader.getBitmap(mContext, holder.mHeaderView, null,
					cardshop.headimg, 0, false, false);

		} else {
			// A shop with no headimg gets the default drawable directly, without calling the
			// loader.
			holder.mHeaderView.setImageResource(R.drawable.normal);

		}
		return convertView;
	}
}
