/*
 * Holds one card entry, with shop and card identifiers, money and integral totals, a nickname and
 * an image, copied from a JSON object. CardShopList builds one for each element of its "data"
 * array. String fields default to "" (uid to "1") and isInside to 0, so an absent key never leaves
 * a field null.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class CardShop implements Serializable {
	private static final long serialVersionUID = -17434645454L;

	public String uid = "1";
	public String headimg = "";
	public String shopID = "";
	public String shopbeaconMac = ""; // shop's beacon
	public String moneyALL = "";
	public String nickname = "";
	public String cardID = "";
	public String integralALL = "";
	public int isInside = 0;

	public CardShop() {

	}

	public CardShop(JSONObject mJSONObject) {
		try {

			if (!mJSONObject.isNull("uid")) {
				uid = mJSONObject.getString("uid");
			}
			if (!mJSONObject.isNull("headsmall")) {
				// JSON "headsmall" is stored as headimg.
				headimg = mJSONObject.getString("headsmall");
			}
			if (!mJSONObject.isNull("shopbeaconMac")) {
				shopbeaconMac = mJSONObject.getString("shopbeaconMac");
			} 
			if (!mJSONObject.isNull("shopID")) {
				shopID = mJSONObject.getString("shopID");
			} 
			if (!mJSONObject.isNull("moneyALL")) {
				moneyALL = mJSONObject.getString("moneyALL");
			} 
			if (!mJSONObject.isNull("integralALL")) {
				integralALL = mJSONObject.getString("integralALL");
			} 
			if (!mJSONObject.isNull("cardID")) {
				cardID = mJSONObject.getString("cardID");
			} 
			if (!mJSONObject.isNull("nickname")) {
				nickname = mJSONObject.getString("nickname");
			} 
			if (!mJSONObject.isNull("roleid")) {
				// JSON "roleid" is stored as the int isInside. An empty string is skipped so that
				// getInt does not throw, and the field stays 0. A non-numeric value does throw,
				// but because it is the last read it only loses isInside.
				if(!TextUtils.isEmpty(mJSONObject.getString("roleid"))){
					isInside = mJSONObject.getInt("roleid");
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
