/*
 * Parses a registration response string into its state and the user found under data.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 注册返回实体
 */
public class RegisterResult implements Serializable
{

    private static final long serialVersionUID = 113454353454L;

    public AppState mState;

    public User mUser;

    public RegisterResult()
    {
    }

    public RegisterResult(String resString)
    {
        try
        {
            JSONObject json = new JSONObject(resString);
            if (!json.isNull("state"))
            {
                mState = new AppState(json.getJSONObject("state"));
            }

            // The user is parsed whenever data is present, whatever the state code, so a failed
            // state may still come with a User. Check mState first.
            if (!json.isNull("data"))
            {
                mUser = new User(json.getJSONObject("data"));
            }
        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }

}
