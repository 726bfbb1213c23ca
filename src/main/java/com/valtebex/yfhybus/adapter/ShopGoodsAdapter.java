package com.valtebex.yfhybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.entity.ShopGoods;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Lists shop goods with title, price, date and a thumbnail loaded through ImageLoader.
 */
public class ShopGoodsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private List<ShopGoods> mData;

    private ImageLoader mImageLoader;

    private Context mContext;

    private Handler mHandler = null;

    public ShopGoodsAdapter(Context context, List<ShopGoods> shopGoodsList, Handler handler) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mData = shopGoodsList;
        mImageLoader = new ImageLoader();
        mHandler = handler;

    }

    /**
     * The number of items in the list is the number of goods.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the goods shown in the row.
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
     * Exposes the loader's bitmap cache, keyed by image URL as getView reads it.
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
            convertView = mInflater.inflate(R.layout.discount_item, null);

            // Creates a ViewHolder and store references to the children
            // views we want to bind data to.
            holder = new ViewHolder();
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.title);
            holder.mHeaderView = (ImageView) convertView.findViewById(R.id.header);
            holder.mMoneyTextView = (TextView) convertView.findViewById(R.id.money);
            holder.mTimeTextView = (TextView) convertView.findViewById(R.id.time);
            holder.mOldMoneyTextView = (TextView) convertView.findViewById(R.id.old_money);
            // Hidden once at inflate time. Binding never shows it again, so reused rows keep it
            // hidden.
            holder.mOldMoneyTextView.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        ShopGoods shopGoods = mData.get(position);

        // Bind the data efficiently with the holder.
        if(shopGoods.goodsName != null){
            holder.mTitleTextView.setText(shopGoods.goodsName);
        }else{
            holder.mTitleTextView.setText("");
        }

        if(shopGoods.goodsMoney != null){
            // Price text is the price_icon string directly followed by goodsMoney, for example the
            // icon then "12.5".
            holder.mMoneyTextView.setText(new StringBuilder(mContext.getString(R.string.price_icon)).append(shopGoods.goodsMoney).toString());
        }else{
            holder.mMoneyTextView.setText("");
        }
        // createtime is in seconds; 0 means none
        if(shopGoods.createtime != 0){
            // createtime is a long, so 1500000000 s becomes 1500000000000 ms without overflow.
            holder.mTimeTextView.setText(FeatureFunction.getDateOnly(shopGoods.createtime * 1000l));
        }else{
            holder.mTimeTextView.setText("");
        }
        // Show the placeholder until the image is loaded.
        if(!TextUtils.isEmpty(shopGoods.urlsmall)){
            // The tag is set to this row's URL on every bind, because a recycled row may still
            // carry another goods' URL.
            holder.mHeaderView.setTag(shopGoods.urlsmall);
            // Shows the placeholder only when the bitmap is not cached yet, so a cached image is
            // not covered by it.
            if (mImageLoader.getImageBuffer().get(mData.get(position).urlsmall) == null) {
                holder.mHeaderView.setImageBitmap(null);
                holder.mHeaderView.setImageResource(R.drawable.normal);
            }
            mImageLoader.getBitmap(mContext, holder.mHeaderView, null, shopGoods.urlsmall, 0, false, false);
        }else{
            // With no URL, the placeholder replaces any image a recycled row still shows.
            holder.mHeaderView.setImageResource(R.drawable.normal);
        }

        return convertView;
    }

    static final class ViewHolder {
        TextView mMoneyTextView;
        TextView mAddrTextView;
        TextView mTitleTextView;
        TextView mTimeTextView;
        TextView mSeason;
        TextView mCategoryTextView;
        ImageView mHeaderView;
        TextView mNums;
        TextView mOldMoneyTextView;
        Button mMoreBtn;

        @Override
        public int hashCode() {
            int code = 0;
            code = code + mAddrTextView.hashCode();
            code = code + mTitleTextView.hashCode();
            code = code + mSeason.hashCode();
            code = code + mTimeTextView.hashCode();
            code = code + mCategoryTextView.hashCode();
            code = code + mMoneyTextView.hashCode();
            code = code + mHeaderView.hashCode();
            code = code + mNums.hashCode();
            code = code + mMoreBtn.hashCode();
            return code;
        }
    }

}
