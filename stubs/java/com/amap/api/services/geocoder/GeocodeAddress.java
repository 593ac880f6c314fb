// Stand-in for the AMap search SDK's GeocodeAddress, written from its callers (KndFunc): one hit of
// android.location.Geocoder.
package com.amap.api.services.geocoder;

import android.location.Address;

public class GeocodeAddress {
	private final Address address;

	GeocodeAddress(Address address) {
		this.address = address;
	}

	/** "latitude,longitude", the text callers split. */
	public String getLatLonPoint() {
		return address.getLatitude() + "," + address.getLongitude();
	}

	public String getProvince() {
		return address.getAdminArea();
	}

	public String getCity() {
		return address.getLocality();
	}

	public String getDistrict() {
		return address.getSubLocality();
	}
}
