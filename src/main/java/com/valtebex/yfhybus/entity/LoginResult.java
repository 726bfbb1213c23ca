/*
 * Parses the login or profile reply into its status and the user object.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of getLogin and editProfile: state and "data":User.
 */
public class LoginResult implements Serializable {
	private static final long serialVersionUID = -1943210000085L;

	public AppState mState;

	public User mUser;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public LoginResult(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				// The whole "data" object goes to User; absent data leaves mUser null even when
				// the status was read.
				mUser = new User(mJSONObject.getJSONObject("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
