// Stands in for the Baidu location SDK (not served by any registry): it hands on to the platform's
// LocationManager (GPS provider) and, for the city, its Geocoder. Fixes arrive on the main looper,
// converted from WGS84 to the coordinate type of the option.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context mContext;
	private LocationManager mLocationManager;
	private LocationClientOption mOption = new LocationClientOption();
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	// All four methods are written out: before API 30 the platform interface has no defaults.
	private LocationListener mGpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/** Asks for GPS fixes every scan span, and hands on the last known fix at once if there is one. */
	public void start() {
		// A span of 0 makes the platform send every fix, where the Baidu SDK takes a span under
		// 1000 ms as a single fix only.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.scanSpan, 0,
				mGpsListener, Looper.getMainLooper());
		Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			// This fix goes out inside start, on the caller's thread, while the SDK answers only
			// later, through its service.
			deliver(last);
		}
	}

	public void stop() {
		mLocationManager.removeUpdates(mGpsListener);
	}

	private void deliver(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		double[] point = new double[] { lat, lng };
		if ("gcj02".equals(mOption.coorType) || "bd09ll".equals(mOption.coorType)) {
			point = CoordConverter.wgs84ToGcj02(lat, lng);
		}
		if ("bd09ll".equals(mOption.coorType)) {
			point = CoordConverter.gcj02ToBd09(point[0], point[1]);
		}
		String city = null;
		if (mOption.isNeedAddress) {
			city = getCity(lat, lng);
		}
		BDLocation bdLocation = new BDLocation(point[0], point[1], city);
		// A copy, so a listener may unregister itself while it is called.
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}

	/** The city of a WGS84 position from the platform's Geocoder, or null when it has no answer. */
	private String getCity(double lat, double lng) {
		try {
			List<Address> addresses = new Geocoder(mContext).getFromLocation(lat, lng, 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
