/*
 * Reads paging counters from a pageInfo JSON object, mapping the keys page, pageCount, total and
 * count onto the fields in that order.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class PageInfo implements Serializable
{

    private static final long serialVersionUID = 146435615132L;

    public int currentPage;

    public int totalPage;

    public int totalCount;

    public int pageSize;

    public PageInfo()
    {
    }

    public PageInfo(JSONObject json)
    {
        try
        {
            // All four keys are required and read in order. If total is missing, for example,
            // totalCount and pageSize stay 0 while currentPage and totalPage are set.
            currentPage = json.getInt("page");
            totalPage = json.getInt("pageCount");
            totalCount = json.getInt("total");
            pageSize = json.getInt("count");

        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
    }

}
