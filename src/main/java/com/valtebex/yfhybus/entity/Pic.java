/*
 * Builds a picture record with large and small image strings, a type and a creation time from one
 * JSON object. The user and parent fields are never filled by the JSON constructor, only set
 * directly.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Pic implements Serializable
{

	private static final long serialVersionUID = -1643544544654L;

	public String picID;
	
	public String picLarge;
	
	public String picSmall;
	
	public int pictype;
	
	/** 创建时间 */
    public long createtime;
    
    public User user;
    
	/** 父实体 */
    public Pic parent;
    
    public Pic()
    {
    	super();
    	this.createtime = 0;
    }
    
    public Pic(JSONObject json)
    {
        try
        {
        	if (!json.isNull("picID"))
            {
        		this.picID = json.getString("picID");
            }
        	if (!json.isNull("picLarge"))
            {
        		this.picLarge = json.getString("picLarge");
            }
        	if (!json.isNull("picSmall"))
            {
        		this.picSmall = json.getString("picSmall");
            }
        	if (!json.isNull("pictype"))
            {
        		// getInt coerces pictype, so "2" becomes 2; a non-numeric value throws and skips
        		// createtime.
        		this.pictype = json.getInt("pictype");
            }
            // The empty check stops getLong from throwing on "", which would otherwise land in the
            // catch block with the earlier fields already set.
            if (!json.isNull("createtime") && !TextUtils.isEmpty(json.getString("createtime")))
            {
                this.createtime = json.getLong("createtime");
            }
            
        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }

}
