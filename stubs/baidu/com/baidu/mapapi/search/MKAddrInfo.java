// Stands in for the Baidu map SDK (not served by any registry): the answer of a reverse geocode.
package com.baidu.mapapi.search;

public class MKAddrInfo {

	/** The whole address on one line. */
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
