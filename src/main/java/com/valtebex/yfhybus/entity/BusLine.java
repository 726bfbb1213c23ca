/*
 * Holds one bus line as strings copied from a JSON object, with one isNull-guarded read per key,
 * so an absent key leaves its field null. BusLineData builds one for each element of its "busline"
 * array.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusLine implements Serializable{
	private static final long serialVersionUID = 19874543545465L;
	
	public String cityID; 
	public String lineID;
	public String lineName;
	public String lineMoney;
	public String overTime;
	public String isBoth;
	public String lineIntegral; 
	public String startSiteName; 
	public String startTime;
	public String overSiteName; 
	public String siteName;

	public BusLine() {

	}

	public BusLine(JSONObject mJSONObject) {
		// Every field is read with getString, so numeric JSON values are kept as text; callers
		// that need numbers, such as lineMoney or lineIntegral, must parse them themselves.
		try {  
			if (!mJSONObject.isNull("lineID")) {
				lineID = mJSONObject.getString("lineID");
			}    
			if (!mJSONObject.isNull("cityID")) {
				cityID = mJSONObject.getString("cityID");
			}    
			if (!mJSONObject.isNull("overTime")) {
				overTime = mJSONObject.getString("overTime");
			}   
			if (!mJSONObject.isNull("isBoth")) {
				isBoth = mJSONObject.getString("isBoth");
			}  
			if (!mJSONObject.isNull("lineName")) {
				lineName = mJSONObject.getString("lineName");
			}  
			if (!mJSONObject.isNull("lineMoney")) {
				lineMoney = mJSONObject.getString("lineMoney");
			}  
			if (!mJSONObject.isNull("startSiteName")) {
				startSiteName = mJSONObject.getString("startSiteName");
			}  
			if (!mJSONObject.isNull("startTime")) {
				startTime = mJSONObject.getString("startTime");
			}  
			if (!mJSONObject.isNull("overSiteName")) {
				overSiteName = mJSONObject.getString("overSiteName");
			}  
			if (!mJSONObject.isNull("lineIntegral")) {
				lineIntegral = mJSONObject.getString("lineIntegral");
			}   
		} catch (JSONException e) {
			// A JSONException stops the remaining reads, and fields assigned before it keep their
			// values.
			e.printStackTrace();
		}
	}
}
