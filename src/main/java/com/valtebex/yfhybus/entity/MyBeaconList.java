/*
 * Parses the beacon or attendance reply into its status and one MyBeacon per element of "data".
 * Absent or JSON-null keys leave their field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getMyBeaconList and getAttendanceList: state and "data":[MyBeacon].
 */
public class MyBeaconList implements Serializable {
	private static final long serialVersionUID = -1943210000043L;

	public AppState mState;

	public List<MyBeacon> mMyBeaconList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public MyBeaconList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// The list exists only when "data" does, so it may be null as well as empty.
				mMyBeaconList = new ArrayList<MyBeacon>();
				// A failed element lookup ends the loop, keeping what was added before it.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mMyBeaconList.add(new MyBeacon(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
