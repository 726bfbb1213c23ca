/*
 * Parses a paged response string into an AppState, a PageInfo, a list of CardShop built from the
 * "data" array, and a hasMore flag. Each part is read only when its key is present; an absent key
 * leaves its object null and mHasMore false.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardShopList implements Serializable {
	private static final long serialVersionUID = -19432345454545L;

	public List<CardShop> mCardShopList;

	public PageInfo mPageInfo;

	public AppState mState;

	public boolean mHasMore = false;

	public CardShopList() {

	}

	public CardShopList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("pageInfo")) {
				mPageInfo = new PageInfo(mJSONObject.getJSONObject("pageInfo"));
			}

			if (!mJSONObject.isNull("data")) {
				// An empty "data" array gives an empty list, while a missing one leaves
				// mCardShopList null, so callers must check for null.
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				if (mJSONArray != null) {
					mCardShopList = new ArrayList<CardShop>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mCardShopList.add(new CardShop(mJSONArray
								.getJSONObject(i)));
					}
				}
			}

			// the server reports 0 when more pages follow
			if (!mJSONObject.isNull("hasMore")) {
				int more = mJSONObject.getInt("hasMore");
				// For example "hasMore": 1 gives false, as does any value other than 0.
				if (more == 0) {
					mHasMore = true;
				} else {
					mHasMore = false;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
