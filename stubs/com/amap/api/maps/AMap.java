// Stand-in for the AMap map SDK (com.amap.api.maps.AMap): the map behind a MapView. It keeps its markers,
// camera, listeners and my-location point; turning my-location on activates the location source.
// Nothing is rendered beyond the plain drawing in MapView.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	// Markers may be added or removed from a background thread (CourierLocationActivity does).
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	// The SDK's default camera: Beijing at zoom 10.
	private volatile LatLng target = new LatLng(39.90923, 116.397428);
	private volatile float zoom = 10;

	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapLoadedListener onMapLoadedListener;
	private OnMarkerClickListener onMarkerClickListener;
	private volatile Marker infoWindowMarker;

	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType = LOCATION_TYPE_LOCATE;
	private MyLocationStyle myLocationStyle;
	private Location myLocation;

	// Handed to the location source on activate: each fix moves the my-location point.
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean first = myLocation == null;
			myLocation = location;
			// LOCATION_TYPE_LOCATE centres the camera on the first fix.
			if (first && myLocationType == LOCATION_TYPE_LOCATE && location != null) {
				target = new LatLng(location.getLatitude(), location.getLongitude());
				mapView.refresh();
			}
			mapView.postInvalidate();
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		onMapLoadedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/**
	 * Zoom is taken as given, unlike the SDK, which keeps it within the map's zoom range.
	 */
	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		mapView.refresh();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public Projection getProjection() {
		return new Projection(target, zoom, mapView.getWidth(), mapView.getHeight());
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource == null) {
			return;
		}
		if (enabled) {
			locationSource.activate(myLocationListener);
		} else {
			locationSource.deactivate();
		}
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		mapView.postInvalidate();
	}

	MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}

	/** The last fix the location source gave the map, or null. */
	public Location getMyLocation() {
		return myLocation;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		mapView.postInvalidate();
		return marker;
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMapScreenMarkers() {
		// Every marker, including ones off screen, unlike the SDK, which returns only those within
		// the visible area.
		return new ArrayList<Marker>(markers);
	}

	/**
	 * A tap on a marker, as the map dispatches it: OnMarkerClickListener first; unless it returns true
	 * the marker's info window is shown. Returns true when the listener consumed the tap.
	 */
	public boolean performMarkerClick(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		return false;
	}

	/** Called by Marker.remove. */
	public void removeMarker(Marker marker) {
		markers.remove(marker);
		hideInfoWindow(marker);
		mapView.postInvalidate();
	}

	/** Called by Marker.setPosition. */
	public void markerMoved(Marker marker) {
		mapView.refresh();
	}

	/**
	 * Called by Marker.showInfoWindow: the adapter's getInfoWindow view, else its getInfoContents view,
	 * else a default one with the title and snippet; shown in the MapView instead of any earlier window.
	 */
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			view = mapView.defaultInfoWindow(marker);
		}
		if (view == null) {
			return;
		}
		infoWindowMarker = marker;
		mapView.showInfoWindow(view);
	}

	/** Called by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker != marker) {
			return;
		}
		infoWindowMarker = null;
		mapView.hideInfoWindow();
	}

	/** The marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	void infoWindowClicked() {
		Marker marker = infoWindowMarker;
		if (marker != null && onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void mapLoaded() {
		if (onMapLoadedListener != null) {
			onMapLoadedListener.onMapLoaded();
		}
	}
}
