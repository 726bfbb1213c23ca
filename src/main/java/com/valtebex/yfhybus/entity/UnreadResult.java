/*
 * Parses the unread-count reply text into a state and a count. Each key is read only when it is
 * present and not JSON null, so a missing state stays null and a missing count stays 0.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of getUnreadMsgCount: state and "data":{"count":N}.
 */
public class UnreadResult implements Serializable {
	private static final long serialVersionUID = -1943209990022L;

	public AppState mState;

	public int count;

	/**
	 * Invalid JSON leaves mState null and count 0; the error is only printed.
	 */
	public UnreadResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			// isNull is true both for an absent key and for an explicit JSON null.
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONObject data = mJSONObject.getJSONObject("data");
				if (!data.isNull("count")) {
					count = data.getInt("count");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
