/*
 * Lists MbeaconInfo entries as beacon_scan_item rows, one line for the shop nickname and one for
 * the beacon name, each prefixed by a label string. Like CategoryAdapter, it inflates a row once
 * per position, keeps it in mRowViews and ignores convertView. It rewrites both lines on every
 * getView call, so the text follows the current list contents.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.MbeaconInfo;

import java.util.HashMap;
import java.util.List;

public class MbeaconDeviceAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<MbeaconInfo> mData;
	private Context mContext;
	/**
	 * Cached rows are keyed by position and never removed, so a row is reused for whatever item
	 * sits at that position later.
	 */
	HashMap<Integer,View > mRowViews; 
	private int mCurrentPos=-1;
	public MbeaconDeviceAdapter(Context context, List<MbeaconInfo> mMbeaconInfoList,Handler mHandler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = mMbeaconInfoList;
		mContext = context ;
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
	public void setCurrentPos(int position){
		mCurrentPos=position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The row is found by position in the cache, not taken from convertView.
		View view=mRowViews.get(position);
		if(view==null){
			view = mInflater.inflate(R.layout.beacon_scan_item, null);
			holder = new ViewHolder();
			holder.mName = (TextView) view.findViewById(R.id.country);
			holder.mBeaconName = (TextView) view.findViewById(R.id.state);
			view.setTag(holder);
			mRowViews.put(position, view);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		
 // The text is built as the shop string, a full-width colon and the nickname. An empty nickname or
 // beaconName leaves that line empty, as the layout inflated it.
 if(!TextUtils.isEmpty(mData.get(position).nickname)){
	holder.mName.setText( new StringBuilder(mContext.getString(R.string.shop)).append("：").append(mData.get(position).nickname));
}else{
	holder.mName.setText("");
}
if(!TextUtils.isEmpty(mData.get(position).beaconName)){
	// The device line follows the same pattern with the device label; for a beaconName of B1 it
	// reads as the label, a full-width colon and B1.
	holder.mBeaconName.setText(new StringBuilder(mContext.getString(R.string.device)).append("：").append(mData.get(position).beaconName));
}else{
	holder.mBeaconName.setText("");
}

	
		return view;
	}

	static final class ViewHolder {
		TextView mName, mBeaconName;
		@Override
		public int hashCode() {
			return mName.hashCode() + mBeaconName.hashCode();
		}
	}
}
