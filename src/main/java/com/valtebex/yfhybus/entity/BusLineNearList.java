/*
 * Parses a paged bus-line reply into its status, paging info and one BusLineNear per array
 * element. Keys that are absent or JSON null leave their field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getBusLineNearList, getCollectionList and getBusDetail: state, pageInfo and "data":[BusLineNear].
 */
public class BusLineNearList implements Serializable {
	private static final long serialVersionUID = -1943210000008L;

	public AppState mState;

	public PageInfo mPageInfo;

	public List<BusLineNear> mBusLineNearList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public BusLineNearList(String resultString) {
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
				// An empty "data" array gives an empty list, while a missing one leaves null.
				mBusLineNearList = new ArrayList<BusLineNear>();
				// If getJSONObject fails on an element, the loop stops there and earlier elements
				// stay in the list.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mBusLineNearList.add(new BusLineNear(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
