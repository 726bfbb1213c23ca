/*
 * Parses the whole upgrade reply text, handing the "state" object to AppState and the "data"
 * object to Version. Data is parsed only when present, so mVersion is null when the server sends
 * none and callers must check it.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of checkUpgrade: state and "data":{hasNewVersion, description, downloadUrl}.
 */
public class VersionInfo implements Serializable {
	private static final long serialVersionUID = -1943210000106L;

	public AppState mState;

	public Version mVersion;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public VersionInfo(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				mVersion = new Version(mJSONObject.getJSONObject("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
