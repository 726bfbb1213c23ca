/*
 * Parses a whole paged shop response string. The state and pageInfo objects go to their own types,
 * each element of the data array becomes a DiscountShop, and hasMore sets a flag. A malformed
 * string or a key of the wrong type is caught and printed, leaving the remaining fields null or
 * false.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiscountShopList implements Serializable
{

    private static final long serialVersionUID = -19432345454545L;

    public AppState mState;

    public PageInfo mPageInfo;

    /**
     * Null when data is absent or null; an empty array gives an empty list.
     */
    public List<DiscountShop> mDiscountShopList;

    public boolean mHasMore = false;

    public DiscountShopList()
    {
    }

    public DiscountShopList(String reString)
    {
        try
        {
            JSONObject json = new JSONObject(reString);
            if (!json.isNull("state"))
            {
                mState = new AppState(json.getJSONObject("state"));
            }

            if (!json.isNull("pageInfo"))
            {
                mPageInfo = new PageInfo(json.getJSONObject("pageInfo"));
            }
            if (!json.isNull("data"))
            {
                JSONArray jsonArray = json.getJSONArray("data");
                if (jsonArray != null)
                {
                    mDiscountShopList = new ArrayList<DiscountShop>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        // A non-object element throws, which ends the loop with only the shops
                        // read so far in the list.
                        mDiscountShopList.add(new DiscountShop(jsonArray.getJSONObject(i)));
                    }
                }
            }
            if (!json.isNull("hasMore"))
            {
                int hasMore = json.getInt("hasMore");
                if (hasMore == 0)
                {
                    mHasMore = true;
                }
            }

        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }
}
