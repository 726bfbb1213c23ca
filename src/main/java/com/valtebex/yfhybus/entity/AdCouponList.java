/*
 * Parses the coupon-ad reply into its status and two ad lists, one AdCoupon per array element.
 * Each part is read only when its key is present and not JSON null, so a missing list stays null
 * rather than empty.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getCouponAd: state and "data":{"nearList":[AdCoupon],"vipList":[AdCoupon]}.
 */
public class AdCouponList implements Serializable {
	private static final long serialVersionUID = -1943209990008L;

	public AppState mState;

	public List<AdCoupon> mAdNearList;

	public List<AdCoupon> mAdVipList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public AdCouponList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONObject data = mJSONObject.getJSONObject("data");
				// nearList and vipList are independent, so either can be absent while the other is
				// filled.
				if (!data.isNull("nearList")) {
					JSONArray mJSONArray = data.getJSONArray("nearList");
					mAdNearList = new ArrayList<AdCoupon>();
					// If getJSONObject fails on an element, control jumps to the catch. This list
					// keeps the elements already added, and vipList is never read.
					for (int i = 0; i < mJSONArray.length(); i++) {
						mAdNearList.add(new AdCoupon(mJSONArray.getJSONObject(i)));
					}
				}
				if (!data.isNull("vipList")) {
					JSONArray mJSONArray = data.getJSONArray("vipList");
					mAdVipList = new ArrayList<AdCoupon>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mAdVipList.add(new AdCoupon(mJSONArray.getJSONObject(i)));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
