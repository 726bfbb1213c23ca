/*
 * Holds one city entry: the constructor copies cityID, cityType and cityName from a JSON object
 * and leaves any absent or JSON-null key as a null field. BusLineData builds one for each element
 * of its "buscity" array.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusCity implements Serializable{
	private static final long serialVersionUID = 19874543545465L;
	
	public String cityName; 
	public String cityID;
	public String cityType;

	public BusCity() {

	}

	public BusCity(JSONObject mJSONObject) {
		try {  
			if (!mJSONObject.isNull("cityID")) {
				cityID = mJSONObject.getString("cityID");
			}   
			if (!mJSONObject.isNull("cityType")) {
				cityType = mJSONObject.getString("cityType");
			} 
			if (!mJSONObject.isNull("cityName")) {
				cityName = mJSONObject.getString("cityName");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
