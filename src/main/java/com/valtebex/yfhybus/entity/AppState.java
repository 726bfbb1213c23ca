/*
 * Reads the status object that every reply wrapper carries.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Server status {"code":0,"msg":"..."}: code 0 is success, errorMsg is the text for the user.
 */
public class AppState implements Serializable {
	private static final long serialVersionUID = -1943209990001L;

	public int code;

	public String errorMsg;

	/**
	 * errorMsg is read from "msg", falling back to "errorMsg" when "msg" is absent or empty.
	 */
	public AppState(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("code")) {
				// A missing "code" leaves 0, which is the success value.
				code = mJSONObject.getInt("code");
			}
			if (!mJSONObject.isNull("msg")) {
				errorMsg = mJSONObject.getString("msg");
			}
			// Example: {"code":1,"msg":"","errorMsg":"x"} gives errorMsg "x", because the empty
			// "msg" counts as absent.
			if ((errorMsg == null || errorMsg.equals("")) && !mJSONObject.isNull("errorMsg")) {
				errorMsg = mJSONObject.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
