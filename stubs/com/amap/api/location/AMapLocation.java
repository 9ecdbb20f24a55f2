// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation): a fix with its address parts.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String city, district, street, poiName;
	private AMapException exception = new AMapException(0);

	AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getPoiName() {
		return poiName;
	}

	/**
	 * The error code here is always 0, so every fix reads as a success; the SDK returns a nonzero
	 * code when locating fails.
	 */
	public AMapException getAMapException() {
		return exception;
	}

	void setAddress(String city, String district, String street, String poiName) {
		this.city = city;
		this.district = district;
		this.street = street;
		this.poiName = poiName;
	}
}
