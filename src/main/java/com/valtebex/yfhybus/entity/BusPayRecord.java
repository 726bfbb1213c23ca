/*
 * Holds one payment record read from a JSON object, mostly as strings, with createtime as a long.
 * BusPayResult builds one from its "data" object. Absent keys leave fields null, except qrcode and
 * busID, which start as "", and createtime, which stays 0.
 */
package com.valtebex.yfhybus.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BusPayRecord implements Serializable {
	private static final long serialVersionUID = -19432345454545L;

	public String lineID;
	public String siteID;
	public String qrcode = ""; 
	public String lineName;
	public String integral;
	public String beaconName;  
	public String busName;
	public String driverID;
	public String busID = "";
	public long createtime; 

	public BusPayRecord() {

	}

	public BusPayRecord(JSONObject mJSONObject) {
		try {
			if (!mJSONObject.isNull("lineID")) {
				lineID = mJSONObject.getString("lineID");
			}      
			if (!mJSONObject.isNull("siteID")) {
				siteID = mJSONObject.getString("siteID");
			}  
			if (!mJSONObject.isNull("qrcode")) {
				qrcode = mJSONObject.getString("qrcode");
			}   
			if (!mJSONObject.isNull("lineName")) {
				lineName = mJSONObject.getString("lineName");
			}  
			if (!mJSONObject.isNull("integral")) {
				integral = mJSONObject.getString("integral");
			}    
			if (!mJSONObject.isNull("beaconName")) {
				beaconName = mJSONObject.getString("beaconName");
			}  
			if (!mJSONObject.isNull("busName")) {
				busName = mJSONObject.getString("busName");
			}     
			if (!mJSONObject.isNull("driverID")) {
				driverID = mJSONObject.getString("driverID");
			}  
			if (!mJSONObject.isNull("busID")) {
				busID = mJSONObject.getString("busID");
			}  
			if (!mJSONObject.isNull("createtime")) {
				// The emptiness check comes first because getLong would throw on "", so an empty
				// createtime leaves the field at 0 instead of reaching the catch; a numeric value
				// such as 12345 is stored as it is.
				if(!TextUtils.isEmpty(mJSONObject.getString("createtime"))){
					createtime = mJSONObject.getLong("createtime");
				}
			}   
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
