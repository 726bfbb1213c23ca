package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BusLine;

import java.util.List;

/**
 * Line search results of widget/SearchDialog: line name, then "start 开往 end".
 */
public class BusLineListAdapter extends BaseAdapter
{
	static final class ViewHolder
	{
		TextView mNameView;
		TextView mRouteView;
	}

	private final LayoutInflater mInflater;
	private List<BusLine> mData;

	public BusLineListAdapter(Context context, List<BusLine> data)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.bus_line_list_item, null);
			holder = new ViewHolder();
			holder.mNameView = (TextView) convertView.findViewById(R.id.line_name);
			holder.mRouteView = (TextView) convertView.findViewById(R.id.line_route);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		BusLine busLine = mData.get(position);
		holder.mNameView.setText(busLine.lineName + "路");
		if (!TextUtils.isEmpty(busLine.startSiteName)
				&& !TextUtils.isEmpty(busLine.overSiteName))
		{
			holder.mRouteView.setText(busLine.startSiteName + " 开往 "
					+ busLine.overSiteName);
		} else
		{
			holder.mRouteView.setText("");
		}
		return convertView;
	}
}
