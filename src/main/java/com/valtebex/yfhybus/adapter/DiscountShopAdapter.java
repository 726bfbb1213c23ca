/*
 * Binds DiscountShop items to card_user_item rows with recycled holders, filling nickname,
 * formatted distance, introduction, type name, view count, a recommend badge and a header image.
 * Text fields are written only when their value is non-null, so a reused row keeps the previous
 * shop's text for any null field. The badge and the image are reset on every call. Header images
 * come from this adapter's own ImageLoader, whose bitmap map getImageBuffer exposes.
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

public class DiscountShopAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<DiscountShop> mData;
	private Context mContext;
	private ImageLoader mImageLoader;
	private Handler mHandler = null ;

	public DiscountShopAdapter(Context context, List<DiscountShop> discountShopList ,Handler handler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = discountShopList;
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
	 * Gives callers the loader's bitmaps keyed by URL, the same map getView checks before showing
	 * the placeholder.
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.card_user_item, null);
			mHolder = new ViewHolder();
			mHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
			mHolder.mDistanceTextView = (TextView) convertView.findViewById(R.id.distance);
			mHolder.mHeaderView = (ImageView) convertView.findViewById(R.id.header);
			mHolder.mRecommendView = (ImageView) convertView.findViewById(R.id.recomment);
			mHolder.mDesTextView = (TextView) convertView.findViewById(R.id.des);
			mHolder.mCountTextView = (TextView) convertView.findViewById(R.id.count);
			mHolder.mCategoryTextView = (TextView) convertView.findViewById(R.id.shop_type);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		DiscountShop cardshop = mData.get(position);
		// Only null is skipped; an empty nickname is still written and so clears the title.
		if (cardshop.nickname != null) {
			mHolder.mTitleTextView.setText(cardshop.nickname);
		}
		if (cardshop.distance != null) {
			// The boxed distance is unboxed to a double and formatted by
			// FeatureFunction.getDistance.
			mHolder.mDistanceTextView.setText(FeatureFunction.getDistance(cardshop.distance.doubleValue()));
		}
		if (cardshop.introduce != null) {
			mHolder.mDesTextView.setText(cardshop.introduce);
		}
		if (cardshop.typeName != null) {
			mHolder.mCategoryTextView.setText(cardshop.typeName);
		}
		if (cardshop.lookALL != null) {
			// The count reads as the overscan string, then the number, then 次; for lookALL 12 the
			// text ends in 12次.
			mHolder.mCountTextView.setText(new StringBuilder(mContext.getString(R.string.overscan)).append(cardshop.lookALL).append("次"));
		}
		// Any nonzero isRecommend shows the badge; only 0 hides it with GONE.
		if (cardshop.isRecommend != 0) {
			mHolder.mRecommendView.setVisibility(View.VISIBLE);
		} else {
			mHolder.mRecommendView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(cardshop.headimg)) {
			mHolder.mHeaderView.setTag(cardshop.headimg);
			// An image not yet in the buffer gets the placeholder, so a recycled row does not show
			// the previous shop's picture.
			if (mImageLoader.getImageBuffer().get(mData.get(position).headimg) == null) {
				mHolder.mHeaderView.setImageBitmap(null);
				mHolder.mHeaderView.setImageResource(R.drawable.normal);
			}
			mImageLoader.getBitmap(mContext, mHolder.mHeaderView, null, cardshop.headimg, 0, false, false);
		} else {
			mHolder.mHeaderView.setImageResource(R.drawable.normal);
		}
		return convertView;
	}

	/**
	 * getView assigns seven fields: title, distance, header, recommend, description, count and
	 * category; the rest stay null.
	 */
	static final class ViewHolder {
		TextView mAddrTextView, mCategoryTextView, mNums, mTitleTextView,mDistanceTextView,mCountTextView,mDesTextView ;
		TextView mSeason;
		ImageView mHeaderView,mRecommendView;
		Button mMoreBtn;

		@Override
		public int hashCode() {
			return mAddrTextView.hashCode() + mTitleTextView.hashCode() + mSeason.hashCode() +mCountTextView.hashCode() +mCategoryTextView.hashCode()+mDesTextView.hashCode() + mHeaderView.hashCode() + mNums.hashCode() + mMoreBtn.hashCode() + mRecommendView.hashCode();
		}
	}
}
