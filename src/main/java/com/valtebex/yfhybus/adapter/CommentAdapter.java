/*
 * Binds shop comments to comment_item rows, keeping a ViewHolder in each row's tag so child views
 * are looked up only once per row. getView fills every field on each call. Nickname and text fall
 * back to empty. The seconds timestamp becomes milliseconds for FeatureFunction.getDateTime. The
 * level string is parsed into a rating. The avatar is requested from a per-adapter ImageLoader,
 * with the default header shown whenever no cached bitmap exists for that URL.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.Comment;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Shop comment rows: avatar, nickname, rating, time and text.
 */
public class CommentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Held by reference, not copied; changes to it show after notifyDataSetChanged.
	 */
	private List<Comment> mData;
	private Context mContext;
	/**
	 * One loader per adapter, so its bitmap buffer serves all rows of this list.
	 */
	private ImageLoader mImageLoader;

	public CommentAdapter(Context context, List<Comment> commentList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = commentList;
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
	 * Exposes the loader's bitmap map, keyed by the avatar URL string that getView looks up.
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		// Only a new row is inflated and has its views found; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item, null);
			mHolder = new ViewHolder();
			mHolder.mHeaderView = (ImageView) convertView.findViewById(R.id.header);
			mHolder.mNameTextView = (TextView) convertView.findViewById(R.id.nickname);
			mHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.time);
			mHolder.mRatingBar = (RatingBar) convertView.findViewById(R.id.comment_ratingbar);
			mHolder.mContentTextView = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		Comment comment = mData.get(position);
		// Every field is set on each bind, so a recycled row keeps nothing of the previous one.
		mHolder.mNameTextView.setText(comment.nickname == null ? "" : comment.nickname);
		mHolder.mContentTextView.setText(comment.content == null ? "" : comment.content);
		// createtime is in seconds, so 1500 becomes 1500000 ms. Comment leaves it 0 when absent,
		// so zero or less blanks the time.
		if (comment.createtime > 0) {
			mHolder.mTimeTextView.setText(FeatureFunction.getDateTime(comment.createtime * 1000L));
		} else {
			mHolder.mTimeTextView.setText("");
		}
		// A null or unparsable level leaves 0 stars, while "3.5" gives three and a half.
		float level = 0;
		try {
			if (comment.level != null)
				level = Float.parseFloat(comment.level);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		mHolder.mRatingBar.setRating(level);
		if (!TextUtils.isEmpty(comment.headsmall)) {
			mHolder.mHeaderView.setTag(comment.headsmall);
			// With no cached bitmap for this URL, the default header is put in first, so a
			// recycled row doesn't keep the previous row's avatar before the loader is asked.
			if (mImageLoader.getImageBuffer().get(comment.headsmall) == null) {
				mHolder.mHeaderView.setImageBitmap(null);
				mHolder.mHeaderView.setImageResource(R.drawable.default_header);
			}
			mImageLoader.getBitmap(mContext, mHolder.mHeaderView, null, comment.headsmall, 0, false, true);
		} else {
			// Clearing the tag means the view no longer carries the URL of the row it showed
			// before.
			mHolder.mHeaderView.setTag(null);
			mHolder.mHeaderView.setImageResource(R.drawable.default_header);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView mHeaderView;
		TextView mNameTextView, mTimeTextView, mContentTextView;
		RatingBar mRatingBar;
	}
}
