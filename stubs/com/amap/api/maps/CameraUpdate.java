// Stand-in for the AMap map SDK (com.amap.api.maps.CameraUpdate): a camera change (a new target and/or zoom).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	/** null keeps the current target. */
	final LatLng target;
	/** NaN keeps the current zoom. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
