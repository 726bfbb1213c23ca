/*
 * Builds a beacon record from one JSON object, copying each present, non-null key into its field.
 * String fields stay null when absent, except JieGuo, which starts as an empty string.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class MyBeacon implements Serializable
{
    
    private static final long serialVersionUID = -19432345454545L;
    
    public String beaconID;
    
    public String uid;
    
    public String beaconName;
    
    public String beaconMac;
    
    public String beaconType;
    
    public String JieGuo = "";

    /**
     * beaconLat and beaconLng are not read from JSON, so they stay 0 until set directly.
     */
    public double beaconLat = 0;

    public double beaconLng = 0;
    
    public long createtime;
    
    public MyBeacon()
    {
    }
    
    public MyBeacon(JSONObject json)
    {
        try
        {
            if (!json.isNull("beaconID"))
            {
                beaconID = json.getString("beaconID");
            }
            if (!json.isNull("uid"))
            {
                uid = json.getString("uid");
            }
            if (!json.isNull("beaconName"))
            {
                beaconName = json.getString("beaconName");
            }
            if (!json.isNull("beaconMac"))
            {
                beaconMac = json.getString("beaconMac");
            }
            if (!json.isNull("beaconType"))
            {
                beaconType = json.getString("beaconType");
            }
            if (!json.isNull("JieGuo"))
            {
                JieGuo = json.getString("JieGuo");
            }
            // Guarding with isEmpty keeps getLong from throwing on an empty createtime. A string
            // such as "1500" is coerced to 1500, while "" leaves createtime at 0.
            if (!json.isNull("createtime") && !TextUtils.isEmpty(json.getString("createtime")))
            {
                createtime = json.getLong("createtime");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
