/*
 * Parses a message-list reply into its status and one NotifyVo per element of "data";
 * NotifyAdapter shows those items.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the message lists: state and "data":[NotifyVo].
 */
public class NotifyList implements Serializable {
	private static final long serialVersionUID = -1943210000050L;

	public AppState mState;

	public List<NotifyVo> mNotifyList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public NotifyList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// No "data" key leaves the list null; an empty array gives an empty list.
				mNotifyList = new ArrayList<NotifyVo>();
				// A failure on one element stops the loop with the earlier messages kept.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mNotifyList.add(new NotifyVo(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
