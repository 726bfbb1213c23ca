/*
 * Parses a paged goods reply into its paging info and one ShopGoods per array element. The status
 * goes into a static field shared across all instances.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getShopGoodsList: state, pageInfo and "data":[ShopGoods].
 */
public class ShopGoodsList implements Serializable {
	private static final long serialVersionUID = -1943210000071L;

	/**
	 * Static: ShopGoodsActivity reads ShopGoodsList.mState. Every reply replaces it.
	 */
	public static AppState mState;

	public PageInfo mPageInfo;

	public List<ShopGoods> mShopGoodsList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public ShopGoodsList(String resultString) {
		// Cleared first, so a reply without "state", or one that fails to parse, never leaves the
		// previous reply's status in place.
		mState = null;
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
				mShopGoodsList = new ArrayList<ShopGoods>();
				// A failed element lookup stops the loop, keeping the goods added before it.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mShopGoodsList.add(new ShopGoods(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
