/*
 * Feeds a list of cities to an Android list view, one row per city with its name and a checkbox
 * marking at most one selected position. Callers pick the selected index through setCurrentPos,
 * and getView reads it on every bind. Rows are inflated once per position and kept in a map rather
 * than taken from the list's recycled views.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BusCity;

import java.util.HashMap;
import java.util.List;

public class BusCityAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<BusCity> mData;
	private Context mContext;
	/**
	 * Index of the selected row; -1 means nothing is selected, which hides every checkbox.
	 */
	private int mCurrentPos = -1;

	static final class ViewHolder {
		CheckBox mCheckBox;
		TextView mCityName;

		@Override
		public int hashCode() {
			int hash = 0;
			hash = hash + mCityName.hashCode();
			hash = hash + mCheckBox.hashCode();
			return hash;
		}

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
	 * Row views keyed by position, so each position inflates its layout at most once and later
	 * binds reuse that same view.
	 */
	HashMap<Integer, View> hashMap;

	public BusCityAdapter(Context context, List<BusCity> busCityList,
			Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = busCityList;
		mContext = context;
		hashMap = new HashMap<Integer, View>();
	}

	public void setCurrentPos(int position) {
		mCurrentPos = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// convertView is ignored; only the position cache decides whether to inflate.
		View rowView = hashMap.get(position);
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.country_item, null);
			holder = new ViewHolder();
			holder.mCityName = (TextView) rowView
					.findViewById(R.id.country);
			holder.mCheckBox = (CheckBox) rowView
					.findViewById(R.id.checkbox);
			rowView.setTag(holder);
			hashMap.put(position, rowView);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Visibility is reset first so the box shows again once a selection exists. Example: with
		// mCurrentPos 2, row 2 is checked and every other row unchecked; with -1 all boxes are
		// hidden.
		holder.mCheckBox.setVisibility(View.VISIBLE);

		if (mCurrentPos == position) {
			holder.mCheckBox.setChecked(true);
		} else {
			holder.mCheckBox.setChecked(false);
		}
		if (mCurrentPos == -1) {
			holder.mCheckBox.setVisibility(View.INVISIBLE);
		}

		holder.mCityName.setText(mData.get(position).cityName);
		return rowView;
	}
}
