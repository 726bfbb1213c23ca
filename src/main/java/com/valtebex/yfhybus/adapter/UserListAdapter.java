package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * List of bus-name rows built from a User list. The rows are only inflated and never bound to
 * data.
 */
public class UserListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<User> mData;

    private ImageLoader mImageLoader;

    private Context mContext;

    public UserListAdapter(Context context, List<User> groupList) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mData = groupList;
        mImageLoader = new ImageLoader();
    }

    /**
     * The list always shows a fixed number of rows.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        // Fixed at 6 whatever the size of mData. getView never reads mData, so a shorter list
        // causes no index error.
        return 6;
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        // Returns the boxed Integer 6 for every position, not a User.
        return 6;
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
     * Exposes the loader's bitmap cache.
     */
    public HashMap<String,Bitmap> getImageBuffer(){
        return mImageLoader.getImageBuffer();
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

        // When convertView is not null, we can reuse it directly, there is
        // no need to re-inflate it. We only inflate a new View when the
        // convertView supplied by ListView is null.
        if (convertView == null) {
            // A null parent means the root's layout_* attributes are dropped and the list applies
            // its default row params.
            convertView = mInflater.inflate(R.layout.busname_list_item, null);

            // Creates a ViewHolder and store references to the children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.mBusNameView = (TextView) convertView.findViewById(R.id.username);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Nothing is bound, so each row shows the layout's default username text.
        return convertView;
    }

    static final class ViewHolder {
        TextView mBusNameView;
        TextView mPrTextView;
        TextView mSignView;
        TextView mPhone;
        ImageView mHeaderView;
        ImageView mExemptIcon;

        @Override
        public int hashCode() {
            int code = 0;
            code += mBusNameView.hashCode();
            code += mSignView.hashCode();
            code += mHeaderView.hashCode();
            code += mPrTextView.hashCode();
            code += mExemptIcon.hashCode();
            return code;
        }
    }

}
