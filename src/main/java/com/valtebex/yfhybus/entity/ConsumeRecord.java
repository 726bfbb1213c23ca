/*
 * Holds one consumption record read from a JSON object: user, shop, money and integral amounts as
 * strings, and a creation time as a boxed Long. ConsumeRecordList builds one for each "logData"
 * element. String fields default to "" (uid to "1"), so absent keys do not leave them null.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ConsumeRecord implements Serializable {
	private static final long serialVersionUID = -17434645454L;

	public String uid = "1";
	public String headimg = "";
	public String shopID = "";
	public String useMoney = "";
	public String nickname = "";
	public String useIntegral = "";
	public String gainIntegral = "";
	/**
	 * Unlike the strings, createtime is a Long with no default, so it is null when the key is
	 * absent or empty, and unboxing it then throws.
	 */
	public Long createtime;

	public ConsumeRecord() {

	}

	public ConsumeRecord(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("uid")) {
				uid = mJSONObject.getString("uid");
			}
			if (!mJSONObject.isNull("headsmall")) {
				// JSON "headsmall" is stored as headimg.
				headimg = mJSONObject.getString("headsmall");
			}
			if (!mJSONObject.isNull("shopID")) {
				shopID = mJSONObject.getString("shopID");
			}
			if (!mJSONObject.isNull("useMoney")) {
				useMoney = mJSONObject.getString("useMoney");
			}
			if (!mJSONObject.isNull("useIntegral")) {
				useIntegral = mJSONObject.getString("useIntegral");
			}
			if (!mJSONObject.isNull("gainIntegral")) {
				gainIntegral = mJSONObject.getString("gainIntegral");
			}
			if (!mJSONObject.isNull("nickname")) {
				nickname = mJSONObject.getString("nickname");
			}
			if (!mJSONObject.isNull("createtime")) {
				if (!TextUtils.isEmpty(mJSONObject.getString("createtime"))) {
					createtime = mJSONObject.getLong("createtime");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
