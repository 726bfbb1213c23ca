/*
 * Binds card consumption records to list rows showing a title, a time and one combined amount
 * line. The amount line joins a spent part and an earned-points part. Each part is built from
 * localized string resources and left empty when its value is null or "0". Rows are recycled
 * through convertView, with a ViewHolder kept in the view tag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.ConsumeRecord;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class CardConsumeAdapter extends BaseAdapter {
	static final class ViewHolder {
		TextView mTitleTextView;
		TextView mMoneyTextView;
		TextView mIntegralTextView;
		TextView mSendMoneyTextView;
		TextView mTimeView;
		ImageView mHeaderView;

		@Override
		public int hashCode() {
			return mTitleTextView.hashCode() + mTimeView.hashCode()
					+ mIntegralTextView.hashCode() + mMoneyTextView.hashCode()
					+ mHeaderView.hashCode() + mSendMoneyTextView.hashCode();
		}
	}

	private final LayoutInflater mInflater;
	private List<ConsumeRecord> mData;
	private Context mContext;
	private ImageLoader mImageLoader;
	private Handler mHandler = null;
	private String mtype = "";

	public CardConsumeAdapter(Context context,
			List<ConsumeRecord> mConsumeRecordList, String mtype) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = mConsumeRecordList;
		mImageLoader = new ImageLoader();
		this.mtype = mtype;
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
		// Only the title, money and time views are looked up, and those are the only ones set
		// below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.card_consume_item, null);
			holder = new ViewHolder();
			holder.mTitleTextView = (TextView) convertView
					.findViewById(R.id.title);
			holder.mMoneyTextView = (TextView) convertView
					.findViewById(R.id.money);
			holder.mTimeView = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ConsumeRecord consumeRecord = mData.get(position);
		// A null nickname leaves the recycled title untouched.
		if (consumeRecord.nickname != null) {
			holder.mTitleTextView.setText(consumeRecord.nickname);
		}

		// createtime is multiplied by 1000L, giving a long, before FeatureFunction.getDateTime
		// formats it.
		if (!TextUtils.isEmpty(String.valueOf(consumeRecord.createtime))) {
			holder.mTimeView.setText(FeatureFunction
					.getDateTime(consumeRecord.createtime * 1000L));

		}

		String money = "";
		String integral = "";
		// Values are strings compared with "0" exactly, so "0.0" or " 0" still produce text.
		if (consumeRecord.gainIntegral != null
				&& !consumeRecord.gainIntegral.equals("0")) {
			integral = mContext.getString(R.string.obtain_shop_integral) + consumeRecord.gainIntegral
					+ mContext.getString(R.string.fen);
		}

		if (consumeRecord.useMoney != null
				&& !consumeRecord.useMoney.equals("0")) {
			money = mContext.getString(R.string.consumed) + consumeRecord.useMoney
					+ mContext.getString(R.string.yuan);
		}

		// Points spent are checked after money spent and overwrite it, so when both are non-zero
		// only the points spent appear.
		if (consumeRecord.useIntegral != null
				&& !consumeRecord.useIntegral.equals("0")) {
			money = mContext.getString(R.string.consumed)+ consumeRecord.useIntegral
					+ mContext.getString(R.string.fen);
		}

		// The two parts are always joined by a full-width comma, even when one or both are empty.
		// Example: useMoney "5" and gainIntegral "2" give consumed, 5, yuan, then the comma, then
		// obtain, 2, fen; all values "0" give just the comma.
		holder.mMoneyTextView.setText(money + "，" + integral);

		return convertView;
	}
}
