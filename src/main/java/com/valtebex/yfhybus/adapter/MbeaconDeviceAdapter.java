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

/**
 * Lists beacon devices, one row per MbeaconInfo, showing the shop name and the device name.
 */
public class MbeaconDeviceAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<MbeaconInfo> mData;
	private Context mContext;
	HashMap<Integer,View > hashMap; 
	private int mCurrentPos=-1;
	public MbeaconDeviceAdapter(Context context, List<MbeaconInfo> mMbeaconInfoList,Handler mHandler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = mMbeaconInfoList;
		mContext = context ;
		hashMap = new HashMap<Integer,View>();
			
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
	public void setCurrentPos(int postion){
		mCurrentPos=postion;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		// Rows are cached by position rather than recycled via convertView, so each position keeps
		// its own inflated view.
		View view=hashMap.get(position);
		if(view==null){
			view = mInflater.inflate(R.layout.beacon_scan_item, null);
			mHolder = new ViewHolder();
			mHolder.mName = (TextView) view.findViewById(R.id.country);
			mHolder.mBeaconName = (TextView) view.findViewById(R.id.state);
			view.setTag(mHolder);
			hashMap.put(position, view);
		}else{
			mHolder=(ViewHolder)view.getTag();
		}
		
 // The text is built as the shop string, a full-width colon and the nickname. An empty nickname or
 // beaconName leaves that line empty, as the layout inflated it.
 if(!TextUtils.isEmpty(mData.get(position).nickname)){
	mHolder.mName.setText( new StringBuilder(mContext.getString(R.string.shop)).append("：").append(mData.get(position).nickname));
}else{
	mHolder.mName.setText("");
}
if(!TextUtils.isEmpty(mData.get(position).beaconName)){
	mHolder.mBeaconName.setText(new StringBuilder(mContext.getString(R.string.device)).append("：").append(mData.get(position).beaconName));
}else{
	mHolder.mBeaconName.setText("");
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
