/*
 * Fills the shop profile views from the DiscountShop passed in the intent and asks an ImageLoader
 * for the shop picture. With no shop extra, the views keep their layout defaults. onDestroy clears
 * the picture from its view before handing the loader's buffer to FeatureFunction.freeBitmap.
 */
package com.valtebex.yfhybus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtebex.yfhybus.entity.DiscountShop;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;

/**
 * A shop's profile (extra "shop", a DiscountShop): picture, name, level, type, hours, phone and
 * address.
 */
public class ShopUserInfoActivity extends BaseActivity implements View.OnClickListener {

	private DiscountShop shop;
	private ImageView mShopHead;
	/**
	 * One loader per screen; onDestroy frees its buffer.
	 */
	private ImageLoader mImageLoader = new ImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_profile_layout);
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		shop = (DiscountShop) getIntent().getSerializableExtra("shop");
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.shoper_info));
		mShopHead = (ImageView) findViewById(R.id.header);
		TextView shopName = (TextView) findViewById(R.id.shop_name);
		RatingBar shopLevelBar = (RatingBar) findViewById(R.id.shop_ratingbar);
		TextView shopType = (TextView) findViewById(R.id.shop_type);
		TextView openTime = (TextView) findViewById(R.id.open_time);
		TextView phone = (TextView) findViewById(R.id.phone);
		TextView address = (TextView) findViewById(R.id.address);
		if (shop != null) {
			shopName.setText(shop.nickname);
			try {
				// shoplevel is text: "3.5" gives three and a half stars, and a value that is not a
				// number leaves the bar as it was.
				shopLevelBar.setRating(Float.parseFloat(shop.shoplevel));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			shopType.setText(shop.typeName);
			openTime.setText(shop.shopTime);
			phone.setText(shop.shopPhone);
			address.setText(shop.shopAddress);
			// With no picture url nothing is loaded, and the header keeps its layout image.
			if (!TextUtils.isEmpty(shop.headimg)) {
				mShopHead.setTag(shop.headimg);
				mImageLoader.getBitmap(mContext, mShopHead, null, shop.headimg, 0, false, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view lets go of the picture before the buffer is freed.
		mShopHead.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
	}
}
