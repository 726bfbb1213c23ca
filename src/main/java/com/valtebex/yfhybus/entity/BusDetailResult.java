/*
 * Parses a raw response string into an AppState from "state" and a single BusLineNear from the
 * "data" object. Either field stays null when its key is missing or null, or when the string is
 * not valid JSON, because the JSONException is only printed.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusDetailResult implements Serializable {
	private static final long serialVersionUID = -1157875456456L;

	public BusLineNear mBusLineNear;

	public AppState mState;

	public BusDetailResult() {

	}

	public BusDetailResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) { 
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}    
			if (!mJSONObject.isNull("data")) { 
				mBusLineNear = new BusLineNear(mJSONObject.getJSONObject("data"));
			}    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
