// Stand-in for the AMap map SDK (com.amap.api.maps.Projection): converts between coordinates and screen points.
// Web Mercator with 256 px tiles at the camera's zoom; the view's centre shows the camera target.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
	private final double worldSize;
	private final double centreX, centreY;
	private final double targetX, targetY;

	Projection(LatLng target, float zoom, int width, int height) {
		worldSize = 256 * Math.pow(2, zoom);
		centreX = width / 2.0;
		centreY = height / 2.0;
		targetX = worldX(target.longitude);
		targetY = worldY(target.latitude);
	}

	public Point toScreenLocation(LatLng latLng) {
		double x = centreX + worldX(latLng.longitude) - targetX;
		double y = centreY + worldY(latLng.latitude) - targetY;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = point.x - centreX + targetX;
		double y = point.y - centreY + targetY;
		double lng = x / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(lat, lng);
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
