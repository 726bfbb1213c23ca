/*
 * Parses the single-coupon reply into its status and the coupon in "data".
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of getShopCoupon: state and "data":ShopCoupon.
 */
public class ShopCouponResult implements Serializable {
	private static final long serialVersionUID = -1943210000092L;

	public AppState mState;

	public ShopCoupon mShopCoupon;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public ShopCouponResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				// A "data" that is not an object throws, leaving mShopCoupon null while mState
				// keeps what was already read.
				mShopCoupon = new ShopCoupon(mJSONObject.getJSONObject("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
