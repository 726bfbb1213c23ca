/*
 * Holds the state of one bus on a line, built from a JSON object: identifiers and names as
 * strings, position and distance as doubles, and flags with non-null defaults. BusDetailResult
 * builds one from its "data" object. A key is read only when it is present and non-null; otherwise
 * its field keeps its initialiser.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusLineNear implements Serializable {
	private static final long serialVersionUID = 19874543545465L;

	public String lineID;
	public String cityid;
	public String busID; 
	public String busName;
	public String siteName;
	public double busLat;
	public double busLng;
	public double distance; 
	/**
	 * isFavorite and busDirection default to "0" and prevSiteID to "", so these three never read
	 * as null even when the JSON omits them.
	 */
	public String isFavorite = "0";
	public String busDirection = "0";
	public String prevSiteID = "";
	public int isequally = 0;  
	public String startSiteName;
	public String overSiteName;
	public String lineIntegral;
	public String nowsiteName;
	public String nowsiteID;

	public BusLineNear() {

	}

	public BusLineNear(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("lineID")) {
				lineID = mJSONObject.getString("lineID");
			}     
			if (!mJSONObject.isNull("busID")) {
				busID = mJSONObject.getString("busID");
			}   
			if (!mJSONObject.isNull("cityID")) {
				// The JSON key "cityID" goes into the lower-case field cityid.
				cityid = mJSONObject.getString("cityID");
			}     
			if (!mJSONObject.isNull("busName")) {
				busName = mJSONObject.getString("busName");
			}   
			if (!mJSONObject.isNull("busLat")) {
				busLat = mJSONObject.getDouble("busLat");
			}     
			if (!mJSONObject.isNull("busLng")) {
				busLng = mJSONObject.getDouble("busLng");
			}      
			if (!mJSONObject.isNull("distance")) {
				distance = mJSONObject.getDouble("distance");
			}     
			if (!mJSONObject.isNull("nowsiteName")) {
				nowsiteName = mJSONObject.getString("nowsiteName");
			}     
			if (!mJSONObject.isNull("isFavorite")) {
				isFavorite = mJSONObject.getString("isFavorite");
			}     
			if (!mJSONObject.isNull("busDirection")) {
				busDirection = mJSONObject.getString("busDirection");
			} 
			if (!mJSONObject.isNull("siteID")) {
				// The JSON key "siteID" is stored as prevSiteID, not under its own name.
				prevSiteID = mJSONObject.getString("siteID");
			} 
			if (!mJSONObject.isNull("isequally")) {
				// If isequally is not an integer, getInt throws and the four keys read after it
				// keep their defaults; for example startSiteName and lineIntegral would stay null.
				isequally = mJSONObject.getInt("isequally"); 
			}      
			if (!mJSONObject.isNull("startSiteName")) {
				startSiteName = mJSONObject.getString("startSiteName");
			}    
			if (!mJSONObject.isNull("nowsiteID")) {
				nowsiteID = mJSONObject.getString("nowsiteID");
			}      
			if (!mJSONObject.isNull("overSiteName")) {
				overSiteName = mJSONObject.getString("overSiteName");
			}      
			if (!mJSONObject.isNull("lineIntegral")) {
				lineIntegral = mJSONObject.getString("lineIntegral");
			}      
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
