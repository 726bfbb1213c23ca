/*
 * Holds one link between a line and a site, copied from a JSON object by isNull-guarded reads.
 * BusLineData builds one for each "buslinesite" element.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusLineSite implements Serializable{
	private static final long serialVersionUID = 19874543545465L;
	
	public String cityID; 
	public String siteID;
	public String lineID;
	public String beaconID;
	public String siteName;
	public String siteOrder;

	public int notify = 0;

	public BusLineSite() {

	}

	public BusLineSite(JSONObject mJSONObject) {
		try {   
			if (!mJSONObject.isNull("id")) {
				// The keys are mapped to other field names: JSON "id" fills siteID, while JSON
				// "siteID" fills beaconID below, so these two fields hold different server values.
				siteID = mJSONObject.getString("id");
			}    
			if (!mJSONObject.isNull("cityID")) {
				cityID = mJSONObject.getString("cityID");
			}     
			if (!mJSONObject.isNull("siteID")) {
				beaconID = mJSONObject.getString("siteID");
			}    
			if (!mJSONObject.isNull("siteOrder")) {
				siteOrder = mJSONObject.getString("siteOrder");
			}   
			if (!mJSONObject.isNull("lineID")) {
				lineID = mJSONObject.getString("lineID");
			}    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
