// Stands in for the Baidu map SDK (not served by any registry): the parts of an MKAddrInfo's address.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {

	/**
	 * Only the city here; the SDK's component also has province, district and street.
	 */
	public String city;
}
