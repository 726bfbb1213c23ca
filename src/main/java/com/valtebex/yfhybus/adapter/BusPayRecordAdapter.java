/*
 * Binds bus payment records to list rows showing the bus name, a line label and the payment time.
 * Each bind resolves the record's lineID against the local SQLite line table and appends that
 * line's start and end stops to the line name. Row views are recycled through convertView, with a
 * ViewHolder kept in the view tag.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusPayRecord;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class BusPayRecordAdapter extends BaseAdapter
{
	static final class ViewHolder
	{
		TextView mBusTextView;
		TextView mIntegralTextView;
		TextView mSendMoneyTextView;
		TextView mLineNameTextView;
		TextView mTimeView;
		ImageView mHeaderView;

		@Override
		public int hashCode()
		{
			return mBusTextView.hashCode() + mTimeView.hashCode()
					+ mIntegralTextView.hashCode()
					+ mLineNameTextView.hashCode() + mHeaderView.hashCode()
					+ mSendMoneyTextView.hashCode();
		}
	}

	private final LayoutInflater mInflater;
	private List<BusPayRecord> mData;
	private Context mContext;
	private ImageLoader mImageLoader;
	private Handler mHandler = null;
	private String mtype = "";

	public BusPayRecordAdapter(Context context,
			List<BusPayRecord> busPayRecordList)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = busPayRecordList;
		mImageLoader = new ImageLoader();
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public HashMap<String, Bitmap> getImageBuffer()
	{
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		// Only the bus, name and time views are looked up; the other holder fields stay null.
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.bus_pay_record_item, null);
			holder = new ViewHolder();
			holder.mBusTextView = (TextView) convertView.findViewById(R.id.bus);
			holder.mLineNameTextView = (TextView) convertView
					.findViewById(R.id.name);
			holder.mTimeView = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		BusPayRecord busPayRecord = mData.get(position);
		String name = "";
		// The line label is rewritten only when lineID is non-empty; otherwise the recycled view
		// keeps its previous text.
		if (!TextUtils.isEmpty(busPayRecord.lineID))
		{
			// A readable database is opened from the DBHelper singleton on every bind, and a new
			// BusLineTable wraps it for one query by lineID.
			DBHelper dbHelper = DBHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			BusLineTable busLineTable = new BusLineTable(db);
			BusLine busLine = busLineTable.query(busPayRecord.lineID);
			// The label is built piece by piece so any missing part is skipped. Example: lineName
			// "12", start "A" and end "B" give "12   A→B"; with no line record found it is just
			// "12".
			if (busPayRecord.lineName != null)
			{
				name = busPayRecord.lineName;
			}
			if (busLine != null && busLine.startSiteName != null)
			{
				name += ("   " + busLine.startSiteName);
			}
			if (busLine != null && busLine.overSiteName != null)
			{
				name += ("→" + busLine.overSiteName);

			}
			holder.mLineNameTextView.setText(name);
		}

		// createtime is multiplied by 1000L, which makes the product a long, before
		// FeatureFunction.getDateTime formats it.
		if (!TextUtils.isEmpty(String.valueOf(busPayRecord.createtime)))
		{
			holder.mTimeView.setText(FeatureFunction
					.getDateTime(busPayRecord.createtime * 1000L));

		}

		// The check is on busID while the text shown is busName; an empty busID leaves the
		// recycled text in place.
		if (!TextUtils.isEmpty(busPayRecord.busID))
		{
			holder.mBusTextView.setText(busPayRecord.busName);
		}

		return convertView;
	}

}
