// Stands in for the Baidu location SDK (not served by any registry): the request a LocationClient
// makes. GPS is the only source of this stand-in, so the GPS switch and the mode are accepted and
// not read.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/**
		 * One mode here; the SDK's enum also has Battery_Saving and Device_Sensors.
		 */
		Hight_Accuracy
	}

	/** "gcj02" (the SDK's default), "bd09ll", or anything else for WGS84 as GPS gives it. */
	String coorType = "gcj02";
	/** Milliseconds between fixes. */
	int scanSpan = 0;
	/** Whether the city is looked up for each fix. */
	boolean isNeedAddress = false;

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
