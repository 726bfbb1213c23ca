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

import java.util.HashMap;
import java.util.List;

/**
 * Single-choice list of BaseEntity names with a check box per row. mCurrentPos marks the chosen
 * row.
 */
public class SexAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<BaseEntity> mData;

    /**
     * -1 means nothing is chosen, and then every check box is hidden.
     */
    private int mCurrentPos = -1;

    private Context mContext;

    /**
     * Holds one view per position for the adapter's lifetime. The view the list passes in is
     * ignored, so a position always gets its own row back.
     */
    HashMap<Integer, View> hashMap;

    public SexAdapter(Context context, List<BaseEntity> data) {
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
     * Returns the entry shown in the row.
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
     * Only stores the position. The caller must call notifyDataSetChanged for the rows to redraw.
     * Passing -1 clears the choice and hides all boxes.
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

            // Cached after the holder is tagged, so a later cache hit can read the holder back
            // through getTag.
            hashMap.put(position,convertView);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset first because a cached row may still be INVISIBLE from a bind with no choice.
        // INVISIBLE keeps the box's space, so the text does not shift.
        holder.mCheckBox.setVisibility(View.VISIBLE);

        if(mCurrentPos == position){
            holder.mCheckBox.setChecked(true);
        }else{
            holder.mCheckBox.setChecked(false);
        }

        // No selection yet: hide the check boxes.
        if(mCurrentPos == -1)
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        // Bind the data efficiently with the holder.
        holder.countryName.setText(mData.get(position).name);

        return convertView;
    }

    static final class ViewHolder {
        TextView countryName;
        CheckBox mCheckBox;

        /**
         * Sums the two children's hash codes, and int overflow just wraps. equals is not
         * overridden, so equality stays identity.
         */
        @Override
        public int hashCode() {
            int hashcode = 0;
            hashcode = hashcode + countryName.hashCode();
            hashcode = hashcode + mCheckBox.hashCode();
            return hashcode;
        }
    }



}
