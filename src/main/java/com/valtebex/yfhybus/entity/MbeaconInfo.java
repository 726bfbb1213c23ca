/*
 * Reads a beacon's owner uid, shop id, name, MAC and nickname from one JSON object, copying each
 * key only when it is present and non-null.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class MbeaconInfo implements Serializable
{
    
    private static final long serialVersionUID = -19432345454545L;
    
    /**
     * Every field stays null when its key is absent, so callers must null-check before use.
     */
    public String uid;
    
    public String shopID;
    
    public String beaconName;
    
    public String beaconMac;
    
    public String nickname;
    
    public MbeaconInfo()
    {
    }
    
    public MbeaconInfo(JSONObject json)
    {
        try
        {
            if (!json.isNull("uid"))
            {
                uid = json.getString("uid");
            }
            if (!json.isNull("shopID"))
            {
                shopID = json.getString("shopID");
            }
            if (!json.isNull("beaconName"))
            {
                beaconName = json.getString("beaconName");
            }
            if (!json.isNull("beaconMac"))
            {
                beaconMac = json.getString("beaconMac");
            }
            if (!json.isNull("nickname"))
            {
                nickname = json.getString("nickname");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    

}
