/*
 * Reads one shop comment from its JSON object. Each field keeps its default when its key is absent
 * or null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One comment on a shop. createtime is in seconds.
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = -1943210000134L;

	public String uid;
	public String nickname;
	public String headsmall;
	public String content;
	/**
	 * Kept as a string; CommentAdapter parses it into a float rating and uses 0 when it cannot.
	 */
	public String level;
	/**
	 * Stays 0 when absent, and CommentAdapter shows that as a blank time.
	 */
	public long createtime;

	public Comment(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("uid")) {
				uid = mJSONObject.getString("uid");
			}
			if (!mJSONObject.isNull("nickname")) {
				nickname = mJSONObject.getString("nickname");
			}
			if (!mJSONObject.isNull("headsmall")) {
				headsmall = mJSONObject.getString("headsmall");
			}
			if (!mJSONObject.isNull("content")) {
				content = mJSONObject.getString("content");
			}
			if (!mJSONObject.isNull("level")) {
				level = mJSONObject.getString("level");
			}
			if (!mJSONObject.isNull("createtime")) {
				createtime = mJSONObject.getLong("createtime");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
