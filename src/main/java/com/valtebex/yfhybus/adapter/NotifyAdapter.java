/*
 * Binds NotifyVo items to notify_item rows, reusing a ViewHolder kept in each row's tag. Each bind
 * sets the text and formats the send time, given in seconds, as milliseconds. It then picks one
 * state label and its colour. An agreed or refused answer wins over the read flag; otherwise an
 * unread message shows in red and a read one in the hint colour. setData swaps the backing list,
 * which shows on the next redraw.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.NotifyVo;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the pushed notifications: text, send time and read state.
 */
public class NotifyAdapter extends BaseAdapter {
	static final class ViewHolder {
		TextView mContentTextView;
		TextView mTimeTextView;
		TextView mStateTextView;
	}

	private final LayoutInflater mInflater;
	/**
	 * Held by reference and replaced as a whole by setData.
	 */
	private List<NotifyVo> mData;
	private Context mContext;
	private ImageLoader mImageLoader;

	public NotifyAdapter(Context context, List<NotifyVo> notifyList) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = notifyList;
		mImageLoader = new ImageLoader();
	}

	/**
	 * Only swaps the reference, so notifyDataSetChanged is still needed for the list to redraw.
	 */
	public void setData(List<NotifyVo> notifyList) {
		mData = notifyList;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates its views and caches them; a recycled row takes the holder from its
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notify_item, null);
			holder = new ViewHolder();
			holder.mContentTextView = (TextView) convertView
					.findViewById(R.id.content);
			holder.mTimeTextView = (TextView) convertView.findViewById(R.id.time);
			holder.mStateTextView = (TextView) convertView
					.findViewById(R.id.read_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NotifyVo notify = mData.get(position);
		holder.mContentTextView.setText(notify.content);
		// sendTime is the server's createtime, in seconds.
		holder.mTimeTextView.setText(FeatureFunction
				.getDateTime(notify.sendTime * 1000L));
		// An answered message shows its answer (NotifyActivity.showMoreDialog) instead of the read state.
		if (notify.msgState == NotifyVo.STATE_AGREE || notify.msgState == NotifyVo.STATE_REFUSED) {
			// Each branch sets both text and colour, so a recycled row never keeps another state's
			// colour.
			holder.mStateTextView.setText(mContext.getString(notify.msgState == NotifyVo.STATE_AGREE
					? R.string.notify_agreed : R.string.notify_refused));
			holder.mStateTextView.setTextColor(mContext.getResources().getColor(R.color.title_bg));
		} else if (notify.readState == NotifyVo.STATE_NO_READ) {
			holder.mStateTextView.setText(mContext.getString(R.string.notify_unread));
			holder.mStateTextView.setTextColor(mContext.getResources().getColor(R.color.red_color));
		} else {
			holder.mStateTextView.setText(mContext.getString(R.string.notify_read));
			holder.mStateTextView.setTextColor(mContext.getResources().getColor(R.color.text_hint));
		}

		return convertView;
	}

}
