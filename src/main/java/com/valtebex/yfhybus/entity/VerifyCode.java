/*
 * Parses the verification-code reply into its state and the code text. The code is taken only from
 * data.verify; any key that is absent or null leaves its field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of getVerifyCode: state and "data":{"verify":"123456"}.
 */
public class VerifyCode implements Serializable {
	private static final long serialVersionUID = -1943209990029L;

	public AppState mState;

	public String mVerifyCode;

	/**
	 * Invalid JSON leaves both fields null; the error is only printed.
	 */
	public VerifyCode(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONObject data = mJSONObject.getJSONObject("data");
				if (!data.isNull("verify")) {
					// Read as text, so a code the server sends as a string keeps its leading
					// zeros.
					mVerifyCode = data.getString("verify");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
