/*
 * Holds one site read from a JSON object, stored in beacon-prefixed fields, with accessors for id,
 * name and coordinates. BusLineData builds one for each "bussite" element.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusSite implements Serializable {
	private static final long serialVersionUID = 19874543545465L;

	public String beaconID;
	public String cityID;
	public String beaconName;
	public double beaconLat;
	public double beaconLng;

	public int updateType;
	public String description;
	public boolean mHasNewVersion = false;
	public long updateTime = 0;

	public BusSite() {

	}

	public BusSite(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("siteID")) {
				// JSON "siteID" and "siteName" go into beaconID and beaconName, and "siteLat" and
				// "siteLng" go into beaconLat and beaconLng below.
				beaconID = mJSONObject.getString("siteID");
			}  
			if (!mJSONObject.isNull("cityID")) {
				cityID = mJSONObject.getString("cityID");
			}    
			if (!mJSONObject.isNull("siteName")) {
				beaconName = mJSONObject.getString("siteName");
			}    
			if (!mJSONObject.isNull("siteLat")) {
				beaconLat = mJSONObject.getDouble("siteLat");
			}     
			if (!mJSONObject.isNull("siteLng")) {
				beaconLng = mJSONObject.getDouble("siteLng");
			}  
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBeaconID() {
		return beaconID;
	}

	public void setBeaconID(String beaconID) {
		this.beaconID = beaconID;
	}

	public String getBeaconName() {
		return beaconName;
	}

	public void setBeaconName(String beaconName) {
		this.beaconName = beaconName;
	}

	/**
	 * Returns the primitive latitude boxed as a Double, so it is never null; a missing JSON
	 * latitude reads as 0.0.
	 */
	public Double getBeaconLat() {
		return beaconLat;
	}

	/**
	 * The argument is unboxed, so passing null throws a NullPointerException.
	 */
	public void setBeaconLat(Double beaconLat) {
		this.beaconLat = beaconLat;
	}

	public double getBeaconLng() {
		return beaconLng;
	}

	public void setBeaconLng(double beaconLng) {
		this.beaconLng = beaconLng;
	}

}
