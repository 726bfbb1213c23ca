/*
 * Keeps keys and values in two parallel lists that add always grows together, so index i names one
 * pair in getKey and getValue; a duplicate key is kept as a separate pair.
 */
package com.valtebex.yfhybus.net;

import com.valtebex.yfhybus.entity.MorePicture;

import java.util.ArrayList;
import java.util.List;

/**
 * Request form values in the order they were added, plus the pictures to upload with them.
 */
public class Parameters {

	private List<String> mKeys = new ArrayList<String>();
	private List<String> mValues = new ArrayList<String>();
	private List<MorePicture> mPictures = new ArrayList<MorePicture>();

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	/**
	 * Each call adds to the pictures already attached; every file is sent as its own part, named
	 * by MorePicture.key, so the list key itself is not sent.
	 */
	public void addPicture(String key, List<MorePicture> pictures) {
		// Pictures from several calls collect in one list, whatever key each call passes.
		mPictures.addAll(pictures);
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int index) {
		return mKeys.get(index);
	}

	public String getValue(int index) {
		return mValues.get(index);
	}

	/**
	 * Returns the live list; Utility.openUrl sends multipart exactly when it is non-empty.
	 */
	public List<MorePicture> getPictures() {
		return mPictures;
	}
}
