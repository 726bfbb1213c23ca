// Stands in for the Baidu map SDK (not served by any registry): the callbacks of an MKSearch. Only
// onGetAddrResult is ever called by this stand-in.
package com.baidu.mapapi.search;

public interface MKSearchListener {

	void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

	void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	void onGetSuggestionResult(MKSuggestionResult result, int error);

	void onGetShareUrlResult(MKShareUrlResult result, int type, int error);

	void onGetPoiResult(MKPoiResult result, int type, int error);

	void onGetPoiDetailSearchResult(int type, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	void onGetBusDetailResult(MKBusLineResult result, int error);

	/** info is null and error non-zero when nothing was found. */
	void onGetAddrResult(MKAddrInfo info, int error);
}
