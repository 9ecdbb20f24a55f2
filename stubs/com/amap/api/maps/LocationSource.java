// Stand-in for the AMap map SDK (com.amap.api.maps.LocationSource): what the map asks for my-location fixes.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
