// Stands in for the Baidu location SDK (not served by any registry): one position fix, in the
// coordinate type the LocationClientOption asked for, with the city when it was asked for and found.
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;
	private String mCity;

	BDLocation(double latitude, double longitude, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mCity;
	}
}
