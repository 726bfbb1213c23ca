/*
 * Parses the upgrade-check reply into its status and, when "data" is present, the package version
 * and link.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of checkBusUpgrade: state and "data":{version, downloadUrl}.
 */
public class BusLineVersionInfo implements Serializable {
	private static final long serialVersionUID = -1943210000078L;

	public AppState mState;

	public BusLineVersion mBusLineVersion;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public BusLineVersionInfo(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				// If "data" is not an object, getJSONObject throws, so mBusLineVersion stays null
				// while mState keeps what was already read.
				mBusLineVersion = new BusLineVersion(mJSONObject.getJSONObject("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
