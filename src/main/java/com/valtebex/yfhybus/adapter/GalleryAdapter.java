/*
 * RecyclerView adapter that shows each AdCoupon's small image in an activity_index_gallery_item
 * cell. Each cell's width is a share of the screen width, set by how many ads there are. Images
 * load through this adapter's own ImageLoader, with a placeholder until cached. An optional
 * listener set through setOnItemClickLitener receives clicks with the item's position.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.AdCoupon;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{
	private LayoutInflater mInflater;
	private List<AdCoupon> mDatas;
	private ImageLoader mImageLoader;
	private  Context mContext;
    /**
     * Width supplied by the caller; onBindViewHolder splits it among one, two or three cells.
     */
    private int screenWidth ;
	public GalleryAdapter(Context context, List<AdCoupon> adList , int screenWidth)
	{
		mInflater = LayoutInflater.from(context);
		mDatas = adList;
		mContext = context;
		this.screenWidth = screenWidth ;
		mImageLoader = new ImageLoader() ;
	}

	@Override
	public int getItemCount()
	{
		return mDatas.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{

		public ViewHolder(View itemView)
		{
			super(itemView);
		}

		/**
		 * Only mImg is assigned in onCreateViewHolder; mTxt stays null.
		 */
		ImageView mImg;
		TextView mTxt;
	}


	public interface OnItemClickLitener
	{
		void onItemClick(View view, int position);
	}

	private OnItemClickLitener mOnItemClickLitener;

	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
	{
		this.mOnItemClickLitener = mOnItemClickLitener;
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = mInflater.inflate(
				R.layout.activity_index_gallery_item, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(view);
		viewHolder.mImg = (ImageView) view
				.findViewById(R.id.id_index_gallery_item_image);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position)
	{
		// The layout params object is changed in place. With screenWidth 1080, one ad is 1080
		// wide, two are 540 each, and three or more are 360 each, with integer division dropping
		// any remainder.
		ViewGroup.LayoutParams lp = viewHolder.mImg.getLayoutParams();
        if(mDatas.size() ==1){
            lp.width = screenWidth;
        }else if(mDatas.size()==2){
            lp.width = screenWidth/2;
        }else{
            lp.width = screenWidth/3;
        }
		if (!TextUtils.isEmpty(mDatas.get(position).urlsmall)) {
			viewHolder.mImg.setTag(mDatas.get(position).urlsmall);
			// A cell whose URL is not yet buffered shows the placeholder, so a recycled cell does
			// not keep the previous ad's image.
			if (mImageLoader.getImageBuffer().get(mDatas.get(position).urlsmall) == null) {
				viewHolder.mImg.setImageBitmap(null);
				viewHolder.mImg.setImageResource(R.drawable.normal);
			}
			mImageLoader.getBitmap(mContext, viewHolder.mImg, null, mDatas.get(position).urlsmall, 0, false, true);
		} else {
			viewHolder.mImg.setImageResource(R.drawable.normal);
		}

		// 如果设置了回调，则设置点击事件
		if (mOnItemClickLitener != null)
		{
			viewHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reports the position captured when this cell was bound.
					mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
				}
			});

		}
	}

}
