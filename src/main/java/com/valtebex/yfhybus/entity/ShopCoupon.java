/*
 * Reads one shop coupon from its JSON object. Each field stays null when its key is absent or JSON
 * null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One discount/coupon of a shop. createtime is in seconds.
 */
public class ShopCoupon implements Serializable {
	private static final long serialVersionUID = -1943210000120L;

	public String shopID;
	public String word;
	public String nickname;
	/**
	 * Prices are kept as the server's strings, with no numeric parsing.
	 */
	public String newMoney;
	public String oldMoney;
	public String adIntroduce;
	public String urllarge;
	/**
	 * Boxed Long: it stays null when the key is absent, so reading it as a long needs a null check
	 * first.
	 */
	public Long createtime;

	public ShopCoupon(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("shopID")) {
				shopID = mJSONObject.getString("shopID");
			}
			if (!mJSONObject.isNull("word")) {
				word = mJSONObject.getString("word");
			}
			if (!mJSONObject.isNull("nickname")) {
				nickname = mJSONObject.getString("nickname");
			}
			if (!mJSONObject.isNull("newMoney")) {
				newMoney = mJSONObject.getString("newMoney");
			}
			if (!mJSONObject.isNull("oldMoney")) {
				oldMoney = mJSONObject.getString("oldMoney");
			}
			if (!mJSONObject.isNull("adIntroduce")) {
				adIntroduce = mJSONObject.getString("adIntroduce");
			}
			if (!mJSONObject.isNull("urllarge")) {
				urllarge = mJSONObject.getString("urllarge");
			}
			if (!mJSONObject.isNull("createtime")) {
				createtime = mJSONObject.getLong("createtime");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
