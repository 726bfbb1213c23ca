/*
 * Parses a nearby-bus search response string, wrapping the state object in AppState and passing
 * the data object to BusLineNear.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class SearchNearBusResult implements Serializable
{
    
    private static final long serialVersionUID = -1157875456456L;
    
    public AppState mState;
    
    public BusLineNear mBusLineNear;
    
    public SearchNearBusResult()
    {
    }
    
    public SearchNearBusResult(String resString)
    {
        try
        {
            JSONObject json = new JSONObject(resString);
            if (!json.isNull("state"))
            {
                mState = new AppState(json.getJSONObject("state"));
            }
            
            // Unlike the list results, data is parsed regardless of the state code. When data is
            // absent, mBusLineNear stays null, and malformed input leaves both fields null or
            // partly set.
            if (!json.isNull("data"))
            {
                mBusLineNear = new BusLineNear(json.getJSONObject("data"));
            }
        }
        catch (JSONException e)
        {
            
            e.printStackTrace();
        }
    }

}
