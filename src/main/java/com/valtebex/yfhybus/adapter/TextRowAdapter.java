/*
 * Base for the pick-one lists: each item becomes one list_text_item row whose text comes from the
 * subclass's getLabel. Rows are recycled through a ViewHolder in the view's tag. getItem returns
 * the raw item, so a click handler can read the chosen value.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtebex.yfhybus.R;

import java.util.List;

/**
 * One text row (list_text_item) per item, for the pick-one sheets; a subclass gives an item's label.
 */
public abstract class TextRowAdapter<T> extends BaseAdapter
{
	static final class ViewHolder
	{
		TextView mNameView;
	}

	protected final LayoutInflater mInflater;
	protected List<T> mData;

	public TextRowAdapter(Context context, List<T> data)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	/**
	 * Called on every bind with the item at that position; its result is the row's only text.
	 */
	protected abstract String getLabel(T item);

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
		// Inflate once per new row; a recycled row reuses its cached TextView.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_text_item, null);
			holder = new ViewHolder();
			holder.mNameView = (TextView) convertView.findViewById(R.id.item_text);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mNameView.setText(getLabel(mData.get(position)));
		return convertView;
	}
}
