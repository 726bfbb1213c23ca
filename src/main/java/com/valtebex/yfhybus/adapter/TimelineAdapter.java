package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusLineSite;

import java.util.HashMap;
import java.util.List;

/**
 * Shows a line's stations in order, marks where buses are, and highlights the current station.
 */
public class TimelineAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<BusLineSite> mData;

    private Context mContext;

    /**
     * Holds the site of the row bound last; every getView call overwrites it.
     */
    private BusLineSite mBusSite;

    private List<BusLineNear> mBusLineNearList;

    /**
     * May be null, and then no station is highlighted.
     */
    private BusLineNear mBusLineNear;

    HashMap<Integer, View> hashMap;

    public TimelineAdapter(Context context, List<BusLineSite> busSiteList,List<BusLineNear> busLineNears,BusLineNear busLineNear) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mData = busSiteList;
        mBusLineNearList = busLineNears;
        mBusLineNear = busLineNear;
        hashMap = new HashMap<Integer, View>();
    }

    /**
     * The number of items in the list is the number of stations.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the index of the row.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        // Returns the boxed position, not the BusLineSite.
        return position;
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid
        // unnecessary calls to findViewById() on each row.
        ViewHolder holder;
        // The view passed in is ignored; rows come only from hashMap.
        convertView = hashMap.get(position);
        // Reuse a cached row if there is one, otherwise inflate a new one.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bus_line_item, null);

            // Creates a ViewHolder and store references to the children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.mBusStationIcon = (ImageView) convertView.findViewById(R.id.bus_station);
            holder.mBusStationView = (TextView) convertView.findViewById(R.id.bus_station_name);
            holder.mBusIconView = (ImageView) convertView.findViewById(R.id.bus_image);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        mBusSite = mData.get(position);

        // A null or empty name leaves the text the row already has.
        if (!TextUtils.isEmpty(mBusSite.siteName)) {
            holder.mBusStationView.setText(mBusSite.siteName);
        }

        // Show the buses whose previous station is this one.
        for(int i= 0 ;i < mBusLineNearList.size();i++){
            if(mBusSite.beaconID.equals(mBusLineNearList.get(i).prevSiteID)){
                // An isequally of 1 swaps the station icon for the bus icon and hides the separate
                // bus image. Any other value shows the bus image instead.
                if(mBusLineNearList.get(i).isequally == 1) {
                    holder.mBusStationIcon.setImageResource(R.drawable.bus_small_icon);
                    holder.mBusIconView.setVisibility(View.GONE);
                }else{
                    holder.mBusIconView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Highlight the current station.
        if(mBusLineNear!=null && mBusSite.beaconID.equals(mBusLineNear.nowsiteID)) {
            // Runs after the name was set above, so the suffixed name replaces it.
            // setTextSize(float) takes sp, so 15 means 15sp.
            holder.mBusStationView.setTextSize(15);
            holder.mBusStationView.setTextColor(mContext.getResources().getColor(R.color.red_color));
            holder.mBusStationView.setText(mBusSite.siteName + "(当前站点)");
        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView mBusStationIcon;
        public TextView mBusStationView;
        public ImageView mBusIconView;
    }

}
