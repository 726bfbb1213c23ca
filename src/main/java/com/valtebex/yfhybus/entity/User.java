/*
 * Builds the user from a JSON object, copying each key that is present and not null into the
 * public field of the same name. Absent keys keep the Java defaults: null for text, 0 for numbers.
 * A JSONException, such as a value that cannot be read as a number, stops the copying at that key,
 * so every field after it keeps its default.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The logged-in user. birthday is in seconds (0 = unset); password is the MD5 hex of the password.
 */
public class User implements Serializable {
	private static final long serialVersionUID = -1943210000141L;

	public String uid;
	public int roleid;
	public String nickname;
	public String headimg;
	public int sex;
	public long birthday;
	public String interest;
	public String profession;
	public String IDCardNumber;
	public String IDCardPictureup;
	public String IDCardPicturedown;
	public String integral;
	public String password;

	public User(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("uid")) {
				uid = mJSONObject.getString("uid");
			}
			if (!mJSONObject.isNull("roleid")) {
				// roleid and sex are read as numbers, while integral below is kept as text; a
				// value that cannot be read as a number throws and ends the parsing.
				roleid = mJSONObject.getInt("roleid");
			}
			if (!mJSONObject.isNull("nickname")) {
				nickname = mJSONObject.getString("nickname");
			}
			if (!mJSONObject.isNull("headimg")) {
				headimg = mJSONObject.getString("headimg");
			}
			if (!mJSONObject.isNull("sex")) {
				sex = mJSONObject.getInt("sex");
			}
			if (!mJSONObject.isNull("birthday")) {
				birthday = mJSONObject.getLong("birthday");
			}
			if (!mJSONObject.isNull("interest")) {
				interest = mJSONObject.getString("interest");
			}
			if (!mJSONObject.isNull("profession")) {
				profession = mJSONObject.getString("profession");
			}
			if (!mJSONObject.isNull("IDCardNumber")) {
				IDCardNumber = mJSONObject.getString("IDCardNumber");
			}
			if (!mJSONObject.isNull("IDCardPictureup")) {
				IDCardPictureup = mJSONObject.getString("IDCardPictureup");
			}
			if (!mJSONObject.isNull("IDCardPicturedown")) {
				IDCardPicturedown = mJSONObject.getString("IDCardPicturedown");
			}
			if (!mJSONObject.isNull("integral")) {
				// Kept as text even though it holds points, so callers must parse it themselves
				// before doing arithmetic.
				integral = mJSONObject.getString("integral");
			}
			if (!mJSONObject.isNull("password")) {
				password = mJSONObject.getString("password");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
