package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtebex.yfhybus.R;

import java.util.HashMap;
import java.util.List;

/**
 * Single-choice list of plain strings with a check box per row. mCurrentPos marks the chosen row.
 */
public class TimeAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<String> mData;

    /**
     * -1 means no choice, and then every check box is hidden.
     */
    private int mCurrentPos = -1;

    private Context mContext;

    /**
     * One view per position, kept for the adapter's lifetime. A position always gets back the row
     * it was first given.
     */
    HashMap<Integer, View>  hashMap;

    public TimeAdapter(Context context, List<String> data) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mData = data;
        mContext = context;
        hashMap = new HashMap<Integer, View>();
    }

    /**
     * The number of items in the list is the number of entries in the data.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the text shown in the row.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return mData.get(position);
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
     * Only stores the position. The caller must call notifyDataSetChanged to redraw. -1 clears the
     * choice.
     */
    public void setCurrentPos(int position){
        mCurrentPos = position;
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
        // Ignores the convertView the list supplied and uses only the view cached for this
        // position.
        convertView = hashMap.get(position);
        // Reuse the cached row for this position, otherwise inflate and cache a new one.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.country_item, null);

            // Creates a ViewHolder and store references to the two children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.countryName = (TextView) convertView.findViewById(R.id.country);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
            hashMap.put(position, convertView);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Made visible again first, since a cached row may be INVISIBLE from a bind with no
        // choice.
        holder.mCheckBox.setVisibility(View.VISIBLE);
        if(mCurrentPos == position){
            holder.mCheckBox.setChecked(true);
        }else{
            holder.mCheckBox.setChecked(false);
        }

        // No selection yet: hide the check boxes.
        if(mCurrentPos == -1)
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        // The string itself is the row text.
        holder.countryName.setText(mData.get(position));

        return convertView;
    }

    static final class ViewHolder {
        TextView countryName;
        CheckBox mCheckBox;

        @Override
        public int hashCode() {
            int hashcode = 0;
            hashcode = hashcode + countryName.hashCode();
            hashcode = hashcode + mCheckBox.hashCode();
            return hashcode;
        }
    }

}
