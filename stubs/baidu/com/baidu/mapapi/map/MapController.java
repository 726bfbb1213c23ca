// Stands in for the Baidu map SDK (not served by any registry): moves a MapView to a point.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Only centring here; the SDK's controller also zooms and animates.
	 */
	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
