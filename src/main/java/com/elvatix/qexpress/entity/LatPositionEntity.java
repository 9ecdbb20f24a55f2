/*
 * Holds a latitude and longitude as doubles, both 0.0 until set, with no range check.
 */
package com.elvatix.qexpress.entity;

/** A courier's position on the map. */
public class LatPositionEntity {
	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
