/*
 * Parses a category-list reply into its status and one BaseEntity per element of "data". Fields
 * stay null when their key is absent or JSON null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the category lists: state and "data":[{typeID, typeName, ID, StoreName}].
 */
public class DishCategoryList implements Serializable {
	private static final long serialVersionUID = -1943210000029L;

	public AppState mState;

	public List<BaseEntity> mCategoryList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public DishCategoryList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// Created only when "data" exists, so a reply without it leaves the list null, not
				// empty.
				mCategoryList = new ArrayList<BaseEntity>();
				// A failure on one element ends the loop with the earlier categories kept.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mCategoryList.add(new BaseEntity(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
