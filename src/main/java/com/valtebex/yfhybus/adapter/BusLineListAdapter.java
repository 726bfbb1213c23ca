/*
 * Rows with two texts, the line label with "路" added and the route. The adapter overrides getView
 * to use its own layout, recycling each row through a holder kept in the row's tag.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BusLine;

import java.util.List;

/**
 * Line search results of widget/SearchDialog: line name, then "start 开往 end".
 */
public class BusLineListAdapter extends TextRowAdapter<BusLine>
{
	static final class RouteHolder
	{
		TextView mNameView;
		TextView mRouteView;
	}

	public BusLineListAdapter(Context context, List<BusLine> data)
	{
		super(context, data);
	}

	@Override
	protected String getLabel(BusLine item)
	{
		// A line named "12" shows as "12路".
		return item.lineName + "路";
	}

	/**
	 * Its own two-text row (bus_line_list_item): the label, then the route.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RouteHolder holder;
		// A recycled row reuses the holder stored in its tag, so findViewById runs only once per
		// row view.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.bus_line_list_item, null);
			holder = new RouteHolder();
			holder.mNameView = (TextView) convertView.findViewById(R.id.line_name);
			holder.mRouteView = (TextView) convertView.findViewById(R.id.line_route);
			convertView.setTag(holder);
		} else
		{
			holder = (RouteHolder) convertView.getTag();
		}

		BusLine busLine = mData.get(position);
		holder.mNameView.setText(getLabel(busLine));
		// Both ends are needed: start "A" and end "B" give "A 开往 B". If either is missing the text
		// is cleared, so a recycled row does not keep the previous route.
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
