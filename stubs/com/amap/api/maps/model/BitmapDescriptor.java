// Stand-in for the AMap map SDK (com.amap.api.maps.model.BitmapDescriptor): an icon, kept as its drawable resource.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	private final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}
}
