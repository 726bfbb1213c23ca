/*
 * Parses the private-message reply into its status and one PrivateMsg per conversation in "data".
 * Keys that are absent or JSON null leave their field null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getPrivateMsgList: state and "data":[{user, lastmessage, unreadCount}].
 */
public class PrivateMsgList implements Serializable {
	private static final long serialVersionUID = -1943210000057L;

	public AppState mState;

	public List<PrivateMsg> mPrivateMsgList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public PrivateMsgList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// Created only when "data" is present, so the list can be null as well as empty.
				mPrivateMsgList = new ArrayList<PrivateMsg>();
				// If an element can't be read as an object, the loop stops and earlier
				// conversations stay.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mPrivateMsgList.add(new PrivateMsg(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
