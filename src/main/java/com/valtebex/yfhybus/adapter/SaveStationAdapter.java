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
import com.valtebex.yfhybus.global.BusCommon;

import java.util.HashMap;
import java.util.List;

/**
 * Lists saved stations. Each row shows the station's order and name, and a check mark when its
 * beacon ID matches the station that has a notification set.
 */
public class SaveStationAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<BusLineSite> mData;

    private Context mContext;

    /**
     * Holds the site of the row bound last; every getView call overwrites it.
     */
    private BusLineSite mBusSite;

    private List<BusLineNear> mBusLineNearList;

    /**
     * Rows are looked up here by list position. getView reads only from this map and ignores the
     * view the list passes in.
     */
    HashMap<Integer, View> hashMap;

    public SaveStationAdapter(Context context, List<BusLineSite> busSiteList) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mData = busSiteList;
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
        // Returns the boxed position, not the BusLineSite, so callers look the site up in mData
        // themselves.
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

        // Replaces the convertView the list supplied, so a recycled row from the list is never
        // used here.
        convertView = hashMap.get(position);
        // Reuse a cached row if there is one, otherwise inflate a new one.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bus_line_save_item, null);

            // Creates a ViewHolder and store references to the children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.mBusStationIcon = (TextView) convertView.findViewById(R.id.bus_station);
            holder.mBusStationView = (TextView) convertView.findViewById(R.id.bus_station_name);
            holder.mCheckView = (ImageView)convertView.findViewById(R.id.check);
            holder.mBusIconView = (ImageView) convertView.findViewById(R.id.bus_image);
            holder.mBackColor= (ImageView) convertView.findViewById(R.id.back);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        mBusSite = mData.get(position);

        // A null or empty name or order leaves whatever text the row already holds.
        if (!TextUtils.isEmpty(mBusSite.siteName)) {
            holder.mBusStationView.setText(mBusSite.siteName);
        }

        if(!TextUtils.isEmpty(mBusSite.siteOrder)){
            holder.mBusStationIcon.setText(mBusSite.siteOrder);
        }

        // Mark the station that has a notification set.
        if(BusCommon.getStationNotify().equals(mBusSite.beaconID)){
            // Both VISIBLE and GONE are set on every bind so the mark cannot linger on a row from
            // an earlier binding.
            holder.mCheckView.setVisibility(View.VISIBLE);
        }else{
            holder.mCheckView.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView mBusStationIcon;
        public TextView mBusStationView;
        public ImageView mCheckView;
        public ImageView mBusIconView;
        public ImageView mBackColor;
    }

}
