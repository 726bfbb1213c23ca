/*
 * Parses a paged comment reply into its status, paging info and one Comment per array element.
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
 * Reply of getCommentList: state, pageInfo and "data":[Comment]; cached locally by BusCommon.
 */
public class CommentList implements Serializable {
	private static final long serialVersionUID = -1943210000022L;

	public AppState mState;

	public PageInfo mPageInfo;

	public List<Comment> mCommentList;

	/**
	 * Invalid JSON leaves the fields null; the error is only printed.
	 */
	public CommentList(String resultString) {
		try {
			JSONObject mJSONObject = new JSONObject(resultString);
			if (!mJSONObject.isNull("state")) {
				mState = new AppState(mJSONObject.getJSONObject("state"));
			}

			if (!mJSONObject.isNull("pageInfo")) {
				mPageInfo = new PageInfo(mJSONObject.getJSONObject("pageInfo"));
			}

			if (!mJSONObject.isNull("data")) {
				JSONArray mJSONArray = mJSONObject.getJSONArray("data");
				// No "data" key leaves the list null; an empty array gives an empty list.
				mCommentList = new ArrayList<Comment>();
				// A failed element lookup stops the loop, keeping the comments added before it.
				for (int i = 0; i < mJSONArray.length(); i++) {
					mCommentList.add(new Comment(mJSONArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
