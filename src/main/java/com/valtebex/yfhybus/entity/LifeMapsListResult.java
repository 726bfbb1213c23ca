/*
 * Parses a map-point list response string, reading data only when the state object exists with
 * code 0. From data it takes the isopen string and turns each element of list into a LifeMapsInfo.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LifeMapsListResult implements Serializable
{
    
    private static final long serialVersionUID = -115645545L;
    
    public AppState mState;
    
    public List<LifeMapsInfo> mLifeMapsList;
    
    /**
     * Kept as the raw string from data; stays null when the state check fails or the key is
     * absent.
     */
    public String isopen;
    
    public LifeMapsListResult()
    {
    }

    public LifeMapsListResult(String resString)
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
                    if(!data.isNull("isopen"))
                    {
                        isopen = data.getString("isopen");
                    }
                    if(!data.isNull("list"))
                    {
                        JSONArray jsonArray = data.getJSONArray("list");
                        if(jsonArray != null)
                        {
                            // Unlike FriendList, an empty array still yields an empty list here.
                            // The list is null only when the state check fails or list is absent.
                            mLifeMapsList = new ArrayList<LifeMapsInfo>();
                            for(int i=0;i<jsonArray.length();i++)
                            {
                                mLifeMapsList.add(new LifeMapsInfo(jsonArray.getJSONObject(i)));
                            }
                        }
                    }
                }
            }

        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }

}
