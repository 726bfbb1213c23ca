/*
 * Turns a list of BaseEntity items into country_item rows, showing each item's name or shopname
 * depending on the type chosen at construction. getView builds a row once per position and keeps
 * it in mRowViews. Later calls for that position reuse the same view instead of the convertView
 * the list offers.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<BaseEntity> mData;
	private User login;
	private Context mContext;
	/**
	 * Holds one inflated row per position for the adapter's lifetime; nothing is removed, so the
	 * map grows to the highest number of positions ever shown.
	 */
	HashMap<Integer,View> mRowViews;
	/**
	 * 0 shows name and 1 shows shopname; any other value leaves the row's text as it already was.
	 */
	private int mType = 0;
	public CategoryAdapter(Context context, List<BaseEntity> categoryData,int type) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = categoryData;
		mContext = context;
		mType = type;
		mRowViews = new HashMap<Integer,View>();
		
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		// The cached row is looked up by position, so the convertView passed in is never used.
		View view=mRowViews.get(position);
		if(view==null){
			view = mInflater.inflate(R.layout.country_item, null);
			mHolder = new ViewHolder();
			mHolder.mNameView = (TextView)view.findViewById(R.id.country);
			mHolder.mCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
			view.setTag(mHolder);
			mRowViews.put(position, view);
		}else{
			mHolder=(ViewHolder)view.getTag();
		}
		
		login = BusCommon.getLoginResult(mContext);
		// The checkbox is hidden on every call, for new and cached rows alike.
		mHolder.mCheckBox.setVisibility(View.INVISIBLE);
		if(mType == 0){
			mHolder.mNameView.setText(mData.get(position).name);			
		}else if(mType == 1){
			mHolder.mNameView.setText(mData.get(position).shopname);
		}
	
		return view;
	}
	
	static final class ViewHolder {
		TextView mNameView;
		CheckBox mCheckBox;
		@Override
		public int hashCode() {
			return mNameView.hashCode() + mCheckBox.hashCode();
		}
		
	}
	
}
