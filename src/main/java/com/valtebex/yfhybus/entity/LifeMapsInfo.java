/*
 * Turns one JSON object into a map point with ids, a type, coordinates and a creation time,
 * defaulting missing numbers to zero.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class LifeMapsInfo implements Serializable
{
    
    private static final long serialVersionUID = -1465465465456L;
    
    public String id;
    
    public String shoperid;
    
    public String type;
    
    public double lng;
    
    public double lat;
    
    public long createtime;
    
    public double distance;
    
    public LifeMapsInfo()
    {
    }
    
    public LifeMapsInfo(JSONObject json)
    {
        try
        {
            // Unlike the other keys, id is read without a null check. An absent id throws and
            // leaves every other field at its default.
            id = json.getString("id");
            if (!json.isNull("shoperid"))
            {
                shoperid = json.getString("shoperid");
            }
            if (!json.isNull("type"))
            {
                type = json.getString("type");
            }
            // The empty-string check keeps getDouble from throwing on "". For example, "lng":""
            // leaves lng at 0.0 and parsing continues with lat.
            if (!json.isNull("lng") && !TextUtils.isEmpty(json.getString("lng")))
            {
                lng = json.getDouble("lng");
            }
            if (!json.isNull("lat") && !TextUtils.isEmpty(json.getString("lat")))
            {
                lat = json.getDouble("lat");
            }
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
