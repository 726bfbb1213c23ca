/*
 * Parses a raw response string into an AppState from "state" and three URL strings from inside the
 * "data" object. A field whose key is absent or JSON null is skipped and keeps its default.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class AdMbeaconResult implements Serializable {
	private static final long serialVersionUID = -1157875456456L;

	public String urlsmall;
	public String urllarge;
	/**
	 * Starts as an empty string rather than null, so callers see "" when the response has no
	 * "url".
	 */
	public String url = "";

	public AppState mState;
	public BusPayRecord mBusPayRecord;

	public AdMbeaconResult() {

	}

	public AdMbeaconResult(String resultString) {
		try {
			// Malformed text throws here and is caught below, so every field keeps its default.
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONObject data = mJSONObject.getJSONObject("data");
				if (!data.isNull("urllarge")) {
					urllarge = data.getString("urllarge");
				}
				if (!data.isNull("urlsmall")) {
					urlsmall = data.getString("urlsmall");
				}
				if (!data.isNull("url")) {
					url = data.getString("url");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
