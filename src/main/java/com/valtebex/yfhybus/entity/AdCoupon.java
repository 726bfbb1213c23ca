/*
 * Holds one coupon advert read from a JSON object: the constructor copies four string keys into
 * public fields and skips any key that is absent or JSON null, so that field stays null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class AdCoupon implements Serializable {
	private static final long serialVersionUID = -19432345454545L;

	public String urlsmall;
	public String urllarge;
	public String adID;
	public String couponID;

	public AdCoupon() {

	}

	public AdCoupon(JSONObject mJSONObject) {
		// A JSONException from any getString is only printed, so fields read before it keep their
		// values.
		try {
			if (!mJSONObject.isNull("adID")) {
				adID = mJSONObject.getString("adID");
			}
			if (!mJSONObject.isNull("urllarge")) {
				urllarge = mJSONObject.getString("urllarge");
			}
			if (!mJSONObject.isNull("urlsmall")) {
				urlsmall = mJSONObject.getString("urlsmall");
			}
			if (!mJSONObject.isNull("couponID")) {
				couponID = mJSONObject.getString("couponID");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
