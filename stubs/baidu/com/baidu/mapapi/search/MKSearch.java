// Stands in for the Baidu map SDK (not served by any registry): reverse geocoding only, through the
// platform's Geocoder on a worker thread, answered on the main looper. The SDK's init takes a
// BMapManager; this one takes the Context the Geocoder needs.
package com.baidu.mapapi.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.CoordConverter;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.util.List;

public class MKSearch {

	/** The error passed with a null MKAddrInfo when the Geocoder found nothing. */
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	private Context mContext;
	private MKSearchListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void init(Context context, MKSearchListener listener) {
		mContext = context;
		mListener = listener;
	}

	/** Looks up the address of a bd09ll point; the answer comes later through onGetAddrResult. */
	public void reverseGeocode(final GeoPoint point) {
		new Thread() {
			@Override
			public void run() {
				// The Geocoder takes WGS84.
				double[] gcj = CoordConverter.bd09ToGcj02(point.getLatitudeE6() / 1E6,
						point.getLongitudeE6() / 1E6);
				double[] wgs = CoordConverter.gcj02ToWgs84(gcj[0], gcj[1]);
				MKAddrInfo info = null;
				try {
					List<Address> addresses = new Geocoder(mContext).getFromLocation(wgs[0], wgs[1], 1);
					if (addresses != null && !addresses.isEmpty()) {
						Address address = addresses.get(0);
						info = new MKAddrInfo();
						info.strAddr = address.getAddressLine(0);
						info.addressComponents.city = address.getLocality();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final MKAddrInfo result = info;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An IOException from the Geocoder is also reported as not found; the SDK
						// gives network failures their own error codes.
						mListener.onGetAddrResult(result, result != null ? 0 : ERROR_RESULT_NOT_FOUND);
					}
				});
			}
		}.start();
	}
}
