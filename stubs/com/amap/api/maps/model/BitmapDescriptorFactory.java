// Stand-in for the AMap map SDK (com.amap.api.maps.model.BitmapDescriptorFactory): icons from resources.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
