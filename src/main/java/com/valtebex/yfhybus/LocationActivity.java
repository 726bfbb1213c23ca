/*
 * Centers a Baidu map on the coordinates passed in the intent and fills two text lines. They first
 * show a loading note and the raw coordinates, then the answer of a reverse-geocode search. The
 * MKSearch is set up with the listener before the request is sent. Of the listener's callbacks
 * only onGetAddrResult does anything, because a reverse geocode is the only search made.
 */
package com.valtebex.yfhybus;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

/**
 * Shows a message's position (extras "lat", "lng", Baidu bd09ll degrees) on the map with its
 * address, looked up by a reverse geocode.
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener {

	private MapView mMapView;
	private TextView mPlaceText;
	private TextView mAddressText;
	private MKSearch mSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.location_layout);
		initComponent();
	}

	private void initComponent() {
		setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.location));
		mLeftBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mPlaceText = (TextView) findViewById(R.id.place);
		mAddressText = (TextView) findViewById(R.id.address);

		// A missing extra gives 0, so the map then centers on 0, 0.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lng = getIntent().getDoubleExtra("lng", 0);
		// GeoPoint takes integer micro-degrees, so a lat of 39.915 becomes 39915000; the cast cuts
		// off any digits past the sixth decimal.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		mMapView.getController().setCenter(point);

		// Until the address comes back, the place line says so and the address line holds the
		// coordinates.
		mPlaceText.setText(mContext.getString(R.string.loading_location));
		// Locale.US keeps a dot as the decimal mark whatever the device language, for example
		// "39.915000, 116.404000".
		mAddressText.setText(String.format(Locale.US, "%.6f, %.6f", lat, lng));

		mSearch = new MKSearch();
		// init must come first so that the listener is in place when reverseGeocode answers.
		mSearch.init(mContext, mSearchListener);
		mSearch.reverseGeocode(point);
	}

	private MKSearchListener mSearchListener = new MKSearchListener() {

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo info, int error) {
			// With no address found, the coordinates stay on the address line.
			if (info != null && info.strAddr != null && !info.strAddr.equals("")) {
				String city = info.addressComponents.city;
				// With city "" and address "X Road 5", both lines show "X Road 5".
				mPlaceText.setText(city != null && !city.equals("") ? city : info.strAddr);
				mAddressText.setText(info.strAddr);
			} else {
				mPlaceText.setText(mContext.getString(R.string.unknown_addr));
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}
}
