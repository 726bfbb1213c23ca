/*
 * Parses a beacon-info reply into its status and one MbeaconInfo per element of "data". Keys that
 * are absent or JSON null leave their field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getBeaconShop and getBeaconInfo: state and "data":[MbeaconInfo].
 */
public class MbeaconInfoList implements Serializable {
	private static final long serialVersionUID = -1943210000036L;

	public AppState mState;

	public List<MbeaconInfo> mMbeaconInfoList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public MbeaconInfoList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// No "data" key leaves the list null; an empty array gives an empty list.
				mMbeaconInfoList = new ArrayList<MbeaconInfo>();
				// If one element can't be read as an object, the loop stops and earlier entries
				// stay.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mMbeaconInfoList.add(new MbeaconInfo(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
