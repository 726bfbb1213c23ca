/*
 * Parses a paged discount reply into its status, paging info and one ShopCoupon per array element.
 * Keys that are absent or JSON null leave their field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getDiscountList and getShopDiscountList: state, pageInfo and "data":[ShopCoupon].
 */
public class ShopDiscountList implements Serializable {
	private static final long serialVersionUID = -1943210000064L;

	public AppState mState;

	public PageInfo mPageInfo;

	public List<ShopCoupon> mShopDiscountList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public ShopDiscountList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("pageInfo")) {
				mPageInfo = new PageInfo(mJSONObject.getJSONObject("pageInfo"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// No "data" key leaves the list null; an empty array gives an empty list.
				mShopDiscountList = new ArrayList<ShopCoupon>();
				// A failure on one element ends the loop, with the coupons added before it kept.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mShopDiscountList.add(new ShopCoupon(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
