/*
 * Parses a friend-list response string and reads friends only when the state object exists with
 * code 0. The users sit in a nested data.flist array, and each element is turned into a User.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendList implements Serializable
{

    private static final long serialVersionUID = -21746454545461L;

    public AppState mState;

    /**
     * Stays null when state is missing or nonzero, when data or flist is missing, or when flist is
     * empty, so callers must check for null rather than for an empty list.
     */
    public List<User> mFriendList;

    public FriendList()
    {
    }

    public FriendList(String resString)
    {
        try
        {
            JSONObject json = new JSONObject(resString);
            if (!json.isNull("state"))
            {
                mState = new AppState(json.getJSONObject("state"));
            }
            if (mState != null && mState.code == 0)
            {
                if (!json.isNull("data"))
                {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null && !data.isNull("flist"))
                    {
                        JSONArray jsonArray = data.getJSONArray("flist");
                        if (jsonArray != null && jsonArray.length() != 0)
                        {
                            mFriendList = new ArrayList<User>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                mFriendList.add(new User(jsonArray.getJSONObject(i)));
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A JSON error partway through the loop leaves the friends parsed so far in the list.
            e.printStackTrace();
        }
    }

}
