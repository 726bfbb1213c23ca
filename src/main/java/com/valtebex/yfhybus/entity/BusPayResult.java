/*
 * Parses a raw response string into an AppState from "state" and a BusPayRecord from the "data"
 * object. Each stays null when its key is absent or null, and both stay null when the string is
 * not valid JSON.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusPayResult implements Serializable {
	private static final long serialVersionUID = -1157875456456L;

	public BusPayRecord mBusPayRecord;

	public AppState mState;

	public BusPayResult() {

	}

	public BusPayResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) { 
				mState = new AppState(mJSONObject.getJSONObject("state"));
			} 

			if (!mJSONObject.isNull("data")) { 
				mBusPayRecord = new BusPayRecord(mJSONObject.getJSONObject("data"));
			}    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
