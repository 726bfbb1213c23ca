/*
 * Describes a phone contact. It is built either from local values passed to the six-argument
 * constructor or from a server JSON object that matches a phone number to an account.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class MobileContact implements Serializable
{

	private static final long serialVersionUID = -14564654515415L;

	/**
	 * 头像id
	 */
	public long photoid;
	
	/**
	 * 联系人id
	 */
	public long contactid;
	
	/**
	 * 手机号码
	 */
	public String phoneNum;
	
	/**
	 * 联系人名称
	 */
	public String name;
	
	public String uid;
	
	public String type;
	
	public MobileContact()
	{
		
	}
	
	public MobileContact(long photoid, long contactid, String phoneNum, String name, 
			String uid, String type)
	{
		this.photoid = photoid;
		this.contactid = contactid;
		this.phoneNum = phoneNum;
		this.name = name;
		this.uid = uid;
		this.type = type;
	}
	
	/**
	 * When built from JSON, photoid and contactid stay 0. The keys phone and isfriend are
	 * required; if either is missing, the exception skips type and uid, leaving them null.
	 */
	public MobileContact(JSONObject json)
	{
		try
        {
            this.phoneNum = json.getString("phone");
            int isfriend = json.getInt("isfriend");
            // An isfriend value of 1 forces type to "2" and ignores the server's type. Any other
            // value reads type, which must then also be present.
            if (isfriend == 1)
            {
                this.type = "2";
            }
            else
            {
                this.type = json.getString("type");
            }
            if (!json.isNull("uid"))
            {
                this.uid = json.getString("uid");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	}
}
