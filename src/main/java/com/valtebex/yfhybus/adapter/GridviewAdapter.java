/*
 * Fills gridview_item cells from DiscountShop items, each showing only the shop's head image and a
 * VIP logo. Cells are recycled through the holder pattern. The image goes through this adapter's
 * own ImageLoader, and a placeholder drawable is shown when the shop has no image URL or its
 * bitmap is not yet in the loader's buffer. getImageBuffer exposes that buffer to callers.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class GridviewAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<DiscountShop> mData;
	private Context mContext;
	private ImageLoader mImageLoader;

	public GridviewAdapter(Context context, List<DiscountShop> discountShopList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = discountShopList;
		mImageLoader = new ImageLoader();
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
	 * Returns the loader's bitmaps keyed by URL, the same map getView checks before choosing the
	 * placeholder.
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_item, null);
			mHolder = new ViewHolder();
			mHolder.mPicView = (ImageView) convertView.findViewById(R.id.icon);
			mHolder.mVipLogo = (ImageView) convertView.findViewById(R.id.vip_logo);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		DiscountShop discountShop = mData.get(position);
		if (!TextUtils.isEmpty(discountShop.headimg)) {
			// The cell is tagged with the URL it now shows before getBitmap is asked for it.
			mHolder.mPicView.setTag(discountShop.headimg);
			if (mImageLoader.getImageBuffer().get(mData.get(position).headimg) == null) {
				mHolder.mPicView.setImageBitmap(null);
				mHolder.mPicView.setImageResource(R.drawable.normal);
			}
			mImageLoader.getBitmap(mContext, mHolder.mPicView, null, discountShop.headimg, 0, false, false);
		} else {
			mHolder.mPicView.setImageResource(R.drawable.normal);
		}
		
		// Only isMember equal to 1 shows the logo; any other value hides it with GONE, which also
		// clears the logo on recycled cells.
		if(discountShop.isMember ==1){
			mHolder.mVipLogo.setVisibility(View.VISIBLE); 
		}else{
			mHolder.mVipLogo.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * getView assigns only mPicView and mVipLogo; the other fields stay null.
	 */
	static final class ViewHolder {
        RelativeLayout mReadLayout;
		TextView mTitleTextView, mDesTextView, mNumsTextView, mTimeTextView;
		ImageView mPicView,mVipLogo;

		@Override
		public int hashCode() {
			return mTimeTextView.hashCode() + mTitleTextView.hashCode() + mDesTextView.hashCode() + mNumsTextView.hashCode() + mPicView.hashCode() + mReadLayout.hashCode();
		}
	}
}
