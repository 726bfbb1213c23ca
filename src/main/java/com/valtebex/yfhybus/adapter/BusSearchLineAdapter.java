/*
 * Labels each line by its name with "路" added, the same label BusLineListAdapter uses, in the base
 * adapter's row.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;

import com.valtebex.yfhybus.entity.BusLine;

import java.util.List;

/**
 * Line names in the line sheet of BusPayActivity and BusSearchActivity.
 */
public class BusSearchLineAdapter extends TextRowAdapter<BusLine>
{
	public BusSearchLineAdapter(Context context, List<BusLine> data)
	{
		super(context, data);
	}

	@Override
	protected String getLabel(BusLine item)
	{
		// A line named "5" shows as "5路".
		return item.lineName + "路";
	}
}
