/*
 * Parses a bulk response string that holds four arrays ("bussite", "buslinesite", "busline",
 * "buscity") into lists of BusSite, BusLineSite, BusLine and BusCity. An array is read only if its
 * key is present, so a list is null when its key is absent and empty when its array is empty. The
 * arrays are processed in that fixed order inside one try block.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BusLineData implements Serializable {
	private static final long serialVersionUID = -1157875456456L;

	public List<BusSite> mBeaconList;
	public List<BusLineSite> mBusSiteList;
	public List<BusLine> mBusLineList;
	public List<BusCity> mBusCityList;

	public BusLineVersion mBusLineVersion; 

	public AppState mState;

	public BusLineData() {

	}

	public BusLineData(String resultString) {
		try {
			// A failing element, for instance a non-object entry in "busline", throws out of the
			// whole try, so "buscity" after it is never read and its list stays null.
			JSONObject mJSONObject = new JSONObject(resultString);
			JSONArray mJSONArray;
			if (!mJSONObject.isNull("bussite")) {
				mJSONArray = mJSONObject.getJSONArray("bussite");
				if (mJSONArray != null) {
					mBeaconList = new ArrayList<BusSite>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mBeaconList.add(new BusSite(mJSONArray.getJSONObject(i)));
					}
				}
			}

			if (!mJSONObject.isNull("buslinesite")) {
				mJSONArray = mJSONObject.getJSONArray("buslinesite");
				if (mJSONArray != null) {
					mBusSiteList = new ArrayList<BusLineSite>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mBusSiteList.add(new BusLineSite(mJSONArray.getJSONObject(i)));
					}
				}
			}
			if (!mJSONObject.isNull("busline")) {
				mJSONArray = mJSONObject.getJSONArray("busline");
				if (mJSONArray != null) {
					mBusLineList = new ArrayList<BusLine>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mBusLineList.add(new BusLine(mJSONArray.getJSONObject(i)));
					}
				}
			}
			if (!mJSONObject.isNull("buscity")) {
				mJSONArray = mJSONObject.getJSONArray("buscity");
				if (mJSONArray != null) {
					mBusCityList = new ArrayList<BusCity>();
					for (int i = 0; i < mJSONArray.length(); i++) {
						mBusCityList.add(new BusCity(mJSONArray.getJSONObject(i)));
					}
				}
			}   
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
