/*
 * Builds a shop record from one JSON object sent by the server. Each key that is present and
 * non-null is copied into its public field; any other field keeps its initial value. All reads
 * share one try block, so a JSONException on one key stops parsing at that point. Fields read
 * before it keep their JSON values, later ones keep their defaults, and the exception is only
 * printed.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class DiscountShop implements Serializable
{

    private static final long serialVersionUID = -17434645454L;

    /**
     * Starts as "1" rather than empty, so a response without a non-null uid keeps that value.
     */
    public String uid = "1";

    public String headimg = "";

    public String headlarge = "";

    public String shopID = "";

    public String lookALL = "0";
    
    public int isRecommend = 0;
    
    public int commentALL = 0;
    
    public String nickname = "";
    
    public int isMember = 1;
    
    public String introduce = "";
    
    public String shopTime = "";
    
    public String shoplevel = "";
    
    public String typeName = "";
    
    public String moneyALL = "";
    
    /**
     * Boxed so that a missing or null distance stays null; callers that unbox it must check for
     * null first.
     */
    public Double distance;
    
    public String shopPhone = "";
    
    public String shopAddress = "";

    public DiscountShop()
    {
    }
     
    public DiscountShop(JSONObject json)
    {
        try
        {
            if (!json.isNull("uid"))
            {
                uid = json.getString("uid");
            }
            if (!json.isNull("shopPhone"))
            {
                shopPhone = json.getString("shopPhone");
            }
            if (!json.isNull("shopAddress"))
            {
                shopAddress = json.getString("shopAddress");
            }
            if (!json.isNull("headsmall"))
            {
                // The key read here is "headsmall", not "headimg".
                headimg = json.getString("headsmall");
            }
            if (!json.isNull("headlarge"))
            {
                headlarge = json.getString("headlarge");
            }
            if (!json.isNull("shopID"))
            {
                shopID = json.getString("shopID");
            }
            if (!json.isNull("lookALL"))
            {
                lookALL = json.getString("lookALL");
            }
            if (!json.isNull("typeName"))
            {
                typeName = json.getString("typeName");
            }
            if (!json.isNull("commentALL"))
            {
                commentALL = json.getInt("commentALL");
            }
            if (!json.isNull("introduce"))
            {
                introduce = json.getString("introduce");
            }
            if (!json.isNull("distance"))
            {
                distance = json.getDouble("distance");
            }
            if (!json.isNull("nickname"))
            {
                nickname = json.getString("nickname");
            }
            if (!json.isNull("shoplevel"))
            {
                shoplevel = json.getString("shoplevel");
            }
            if (!json.isNull("moneyALL"))
            {
                moneyALL = json.getString("moneyALL");
            }
            if (!json.isNull("shopTime"))
            {
                shopTime = json.getString("shopTime");
            }
            // The empty-string check guards getInt, which throws on "". An empty isMember keeps
            // the default 1 instead of falling into the catch block, while a numeric string such
            // as "0" is coerced to 0.
            if (!json.isNull("isMember") && !TextUtils.isEmpty(json.getString("isMember")))
            {
                isMember = json.getInt("isMember");
            }
            
        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }
}
