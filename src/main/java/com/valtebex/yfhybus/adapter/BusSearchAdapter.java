/*
 * Adapter for plain strings, where each station name is its own label.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;

import java.util.List;

/**
 * Station names in the station sheet of BusSearchActivity.
 */
public class BusSearchAdapter extends TextRowAdapter<String>
{
	public BusSearchAdapter(Context context, List<String> data)
	{
		super(context, data);
	}

	@Override
	protected String getLabel(String item)
	{
		return item;
	}
}
