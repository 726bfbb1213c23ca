/*
 * Parses a paged consumption-log response string into an AppState, a PageInfo, two totals and a
 * list of ConsumeRecord. The totals and the list sit inside the "data" object under
 * "useIntegralALL", "useMoneyALL" and "logData", while "state", "pageInfo" and "hasMore" are
 * top-level keys.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConsumeRecordList implements Serializable {
	private static final long serialVersionUID = -19432345454545L;

	public List<ConsumeRecord> mConsumeRecordList;
	/**
	 * The totals default to "", so they are never null when the JSON omits them.
	 */
	public String useMoneyALL = "";
	public String useIntegralALL = "";
	public PageInfo mPageInfo;

	public AppState mState;

	public boolean mHasMore = false;

	public ConsumeRecordList() {

	}

	public ConsumeRecordList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("pageInfo")) {
				mPageInfo = new PageInfo(mJSONObject.getJSONObject("pageInfo"));
			}
			if (!mJSONObject.isNull("data")) {
				// If "data" is not an object, getJSONObject throws, and both totals, the list and
				// mHasMore keep their defaults, while any state and pageInfo already parsed remain
				// set.
				JSONObject mJSONObjectData = mJSONObject.getJSONObject("data");
				if (!mJSONObjectData.isNull("useIntegralALL")) {
					useIntegralALL = mJSONObjectData.getString("useIntegralALL");
				}
				if (!mJSONObjectData.isNull("useMoneyALL")) {
					useMoneyALL = mJSONObjectData.getString("useMoneyALL");
				}

				if (!mJSONObjectData.isNull("logData")) {
					JSONArray mJSONArray = mJSONObjectData.getJSONArray("logData");
					if (mJSONArray != null) {
						mConsumeRecordList = new ArrayList<ConsumeRecord>();
						for (int i = 0; i < mJSONArray.length(); i++) {
							mConsumeRecordList.add(new ConsumeRecord(mJSONArray.getJSONObject(i)));
						}
					}
				}
			}

			// the server reports 0 when more pages follow
			if (!mJSONObject.isNull("hasMore")) {
				int more = mJSONObject.getInt("hasMore");
				// For example "hasMore": 0 sets true and 2 sets false, and a missing key leaves
				// false.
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
