/*
 * Parses one conversation summary. The user object becomes a User, lastmessage becomes a NotifyVo,
 * and unreadCount is read as an int, defaulting to 0.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class PrivateMsg implements Serializable
{

    private static final long serialVersionUID = -14637153645L;

    public User mUser;
    
    public NotifyVo mLastMessage;
    
    public int unreadCount = 0;
    
    public PrivateMsg()
    {
        
    }
    
    public PrivateMsg(JSONObject json)
    {
        try
        {
            if (!json.isNull("user"))
            {
                mUser = new User(json.getJSONObject("user"));
            }
            if (!json.isNull("lastmessage"))
            {
                // NotifyVo takes msgID, msgType, content and createtime from this object, storing
                // the last one as sendTime.
                mLastMessage = new NotifyVo(json.getJSONObject("lastmessage"));
            }
            if (!json.isNull("unreadCount"))
            {
                unreadCount = json.getInt("unreadCount");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
