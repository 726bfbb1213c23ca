/*
 * Reads one goods item from its JSON object. Each field keeps its default when its key is absent
 * or JSON null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One goods item of a shop. createtime is in seconds.
 */
public class ShopGoods implements Serializable {
	private static final long serialVersionUID = -1943210000127L;

	public String goodsName;
	/**
	 * Price is kept as the server's string; nothing is parsed here.
	 */
	public String goodsMoney;
	public String goodsIntroduce;
	public String urlsmall;
	public String urllarge;
	/**
	 * A primitive long, so an absent key leaves 0 rather than null.
	 */
	public long createtime;

	public ShopGoods(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("goodsName")) {
				goodsName = mJSONObject.getString("goodsName");
			}
			if (!mJSONObject.isNull("goodsMoney")) {
				goodsMoney = mJSONObject.getString("goodsMoney");
			}
			if (!mJSONObject.isNull("goodsIntroduce")) {
				goodsIntroduce = mJSONObject.getString("goodsIntroduce");
			}
			if (!mJSONObject.isNull("urlsmall")) {
				urlsmall = mJSONObject.getString("urlsmall");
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
