/*
 * Shows each string of an array as its own text row.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;

import java.util.Arrays;


/**
 * Plain texts of a String array, for the sort and more sheets.
 */
public class LevelAdapter extends TextRowAdapter<String>
{
	public LevelAdapter(Context context, String[] data)
	{
		// Arrays.asList wraps the array without copying it.
		super(context, Arrays.asList(data));
	}

	@Override
	protected String getLabel(String item)
	{
		return item;
	}
}
