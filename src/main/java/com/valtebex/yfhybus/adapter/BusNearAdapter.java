/*
 * Binds nearby bus line entries to list rows showing the line name, its start and end stops, and
 * an optional delete button. For each row it looks up the full line record by lineID in the local
 * SQLite line table, reached through the DBHelper singleton. setIsDelete and setType are read on
 * every bind, so callers change them and then refresh the list. A delete tap is not handled here;
 * it goes out as a broadcast carrying the row position.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class BusNearAdapter extends BaseAdapter
{
	static final class ViewHolder
	{
		TextView mIntegralTextView;
		TextView mTitleTextView;
		TextView mDesTextView;
		TextView mNumsTextView;
		ImageView mPicView;
		ImageView mDeleteBtn;

		@Override
		public int hashCode()
		{
			return mIntegralTextView.hashCode() + mTitleTextView.hashCode()
					+ mDesTextView.hashCode() + mNumsTextView.hashCode()
					+ mPicView.hashCode() + mDeleteBtn.hashCode();
		}
	}

	private final LayoutInflater mInflater;
	private List<BusLineNear> mData;
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * When true, every bound row shows its delete button; otherwise the button is GONE and takes
	 * no space.
	 */
	private boolean mIsDelete = false;

	public BusNearAdapter(Context context, List<BusLineNear> busLineNearList)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = busLineNearList;
		mImageLoader = new ImageLoader();
		hashMap = new HashMap<Integer, View>();
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	public void setType(int type)
	{
		this.type = type;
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

	/**
	 * Views keyed by the position at which they were first inflated; recycled views are not added
	 * again.
	 */
	HashMap<Integer, View> hashMap;
	/**
	 * Display mode set by setType, read while binding the line text; 0 is the default.
	 */
	private int type = 0;

	public void setIsDelete(boolean isDelete)
	{
		mIsDelete = isDelete;
	}

	public HashMap<String, Bitmap> getImageBuffer()
	{
		return mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// convertView may hold an earlier row, and the holder stored in its tag saves repeated
		// findViewById calls.
		if (convertView == null)
		{

			convertView = mInflater.inflate(R.layout.bus_item, null);
			holder = new ViewHolder();
			holder.mIntegralTextView = (TextView) convertView
					.findViewById(R.id.integral);
			holder.mTitleTextView = (TextView) convertView
					.findViewById(R.id.title);
			holder.mDesTextView = (TextView) convertView
					.findViewById(R.id.destance);
			holder.mPicView = (ImageView) convertView.findViewById(R.id.header);
			holder.mDeleteBtn = (ImageView) convertView
					.findViewById(R.id.delete_btn);
			convertView.setTag(holder);
			hashMap.put(position, convertView);

		} else
		{

			holder = (ViewHolder) convertView.getTag();

		}

		if (mIsDelete)
		{
			holder.mDeleteBtn.setVisibility(View.VISIBLE);
		} else
		{
			holder.mDeleteBtn.setVisibility(View.GONE);
		}

		// A new listener is attached on each bind so it captures this call's position; receivers
		// of the broadcast read it from the "pos" extra.
		holder.mDeleteBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(
						"com.valtebex.yfhybus.intent.action.action_delete_collection_list");
				intent.putExtra("pos", position);
				mContext.sendBroadcast(intent);
			}
		});

		BusLineNear busLineNear = mData.get(position);

		// Rows with an empty lineID, or whose line is not found in the table, skip the text
		// updates and keep whatever the view last showed.
		if (!TextUtils.isEmpty(busLineNear.lineID))
		{
			// A readable database is opened from the singleton on every bind, and a new
			// BusLineTable wraps it for one lookup by lineID.
			DBHelper dbHelper = DBHelper.getInstance(mContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			BusLineTable busLineTable = new BusLineTable(db);
			BusLine busLine = busLineTable.query(busLineNear.lineID);

			FeatureFunction.getBusArriveTime(busLineNear.distance);
			
			if (busLine != null)
			{
				// Example: lineName 5 with stops A and B gives the title "5路" and the subtitle "A
				// 开往 B".
				if (type == 0)
				{
					holder.mTitleTextView.setText(busLine.lineName + "路");
					holder.mIntegralTextView.setText(busLine.startSiteName
							+ " 开往 " + busLine.overSiteName);
				} else
				{
					holder.mTitleTextView.setText(busLine.lineName + "路");
					holder.mIntegralTextView.setText(busLine.startSiteName
							+ " 开往 " + busLine.overSiteName);
				}

			}

		}
		

		return convertView;
	}
}
