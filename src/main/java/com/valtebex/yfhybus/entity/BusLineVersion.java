/*
 * Reads the version and download URL of the offline line package; either stays null when its key
 * is absent.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Offline bus-line data package: the zip to download and its version.
 */
public class BusLineVersion implements Serializable {
	private static final long serialVersionUID = -1943210000113L;

	/**
	 * Kept as the server's string; no numeric parsing is done here.
	 */
	public String version;
	public String downloadUrl;

	public BusLineVersion(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("version")) {
				version = mJSONObject.getString("version");
			}
			if (!mJSONObject.isNull("downloadUrl")) {
				downloadUrl = mJSONObject.getString("downloadUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
