/*
 * Parses the shop-info reply into its status and the DiscountShop in "data".
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of getDiscountShop: state and "data":DiscountShop.
 */
public class ShopInfoResult implements Serializable {
	private static final long serialVersionUID = -1943210000099L;

	public AppState mState;

	public DiscountShop mDiscountShop;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public ShopInfoResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				// A "data" that is not an object throws, leaving mDiscountShop null while mState
				// keeps what was already read.
				mDiscountShop = new DiscountShop(mJSONObject.getJSONObject("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
