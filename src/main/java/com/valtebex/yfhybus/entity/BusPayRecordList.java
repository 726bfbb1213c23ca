/*
 * Parses a paged payment-record reply into its status, paging info and one BusPayRecord per array
 * element. Each key is read only when present and not JSON null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getBusPayRecordList: state, pageInfo and "data":[BusPayRecord].
 */
public class BusPayRecordList implements Serializable {
	private static final long serialVersionUID = -1943210000015L;

	public AppState mState;

	public PageInfo mPageInfo;

	public List<BusPayRecord> mBusPayRecordList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public BusPayRecordList(String resultString) {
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
				// The list is created only when "data" exists, so no data means null and an empty
				// array means an empty list.
				mBusPayRecordList = new ArrayList<BusPayRecord>();
				// A failure on one element ends the loop; the records added before it remain.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mBusPayRecordList.add(new BusPayRecord(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
