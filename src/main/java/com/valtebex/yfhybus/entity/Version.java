/*
 * Reads the update fields from the "data" object of the upgrade reply. Each field is copied only
 * when its key is present and not null; otherwise description and downloadUrl stay null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * App update: whether a newer APK exists, its description and download URL.
 */
public class Version implements Serializable {
	private static final long serialVersionUID = -1943209990036L;

	public boolean mHasNewVersion = false;

	public String description;

	public String downloadUrl;

	/**
	 * "hasNewVersion" 1 sets mHasNewVersion; any other value or none leaves it false.
	 */
	public Version(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("hasNewVersion")) {
				// For example 1 gives true, while 0 or 2 give false. A value that is not a number
				// throws, which leaves description and downloadUrl unread.
				mHasNewVersion = mJSONObject.getInt("hasNewVersion") == 1;
			}
			if (!mJSONObject.isNull("description")) {
				description = mJSONObject.getString("description");
			}
			if (!mJSONObject.isNull("downloadUrl")) {
				downloadUrl = mJSONObject.getString("downloadUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
