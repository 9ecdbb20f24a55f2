// Stand-in for the AMap map SDK (com.amap.api.maps.MapView): a real view holding one AMap. It draws no tiles,
// only each marker's icon and the my-location point on a plain background; it shows the info window as a
// child view; a tap on a marker's icon reaches AMap.performMarkerClick, a tap on the info window reaches
// OnInfoWindowClickListener. Lifecycle calls are only kept.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.List;

public class MapView extends FrameLayout {
	private static final int LAND = 0xFFEDE8DC;

	private final AMap map;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile View infoWindow;
	private boolean created, resumed, destroyed, loaded;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
		setWillNotDraw(false);
		if (getBackground() == null) {
			setBackgroundColor(LAND);
		}
		dotPaint.setColor(0xFF2F7FE8);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		created = true;
	}

	public void onResume() {
		resumed = true;
		if (!loaded) {
			loaded = true;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					map.mapLoaded();
				}
			});
		}
	}

	public void onPause() {
		resumed = false;
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		destroyed = true;
	}

	/** The info window view on the map (a tap on it is an info window click), or null. */
	public View getInfoWindow() {
		return infoWindow;
	}

	void showInfoWindow(View content) {
		hideInfoWindow();
		FrameLayout frame = new FrameLayout(getContext()) {
			// The SDK shows the window as one picture: its children get no taps of their own.
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return true;
			}
		};
		frame.addView(content);
		frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.infoWindowClicked();
			}
		});
		addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT));
		infoWindow = frame;
		placeInfoWindow();
	}

	void hideInfoWindow() {
		final View frame = infoWindow;
		if (frame == null) {
			return;
		}
		infoWindow = null;
		onMain(new Runnable() {
			@Override
			public void run() {
				removeView(frame);
			}
		});
	}

	/** The SDK's default window: title and snippet, none when both are null. */
	View defaultInfoWindow(Marker marker) {
		if (marker.getTitle() == null && marker.getSnippet() == null) {
			return null;
		}
		TextView text = new TextView(getContext());
		String s = marker.getTitle() == null ? "" : marker.getTitle();
		if (marker.getSnippet() != null) {
			s += "\n" + marker.getSnippet();
		}
		text.setText(s);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		text.setPadding(16, 8, 16, 8);
		return text;
	}

	/** After a camera or marker change: the info window follows its marker, the map is redrawn. */
	void refresh() {
		onMain(new Runnable() {
			@Override
			public void run() {
				placeInfoWindow();
				invalidate();
			}
		});
	}

	// Bottom centre of the window just above the marker's icon.
	private void placeInfoWindow() {
		View frame = infoWindow;
		Marker marker = map.getInfoWindowMarker();
		if (frame == null || marker == null || marker.getPosition() == null) {
			return;
		}
		if (frame.getMeasuredWidth() == 0) {
			frame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}
		Point p = map.getProjection().toScreenLocation(marker.getPosition());
		Drawable icon = icon(marker.getIcon());
		int iconHeight = icon == null ? 0 : icon.getIntrinsicHeight();
		frame.setTranslationX(p.x - frame.getMeasuredWidth() / 2f);
		frame.setTranslationY(p.y - iconHeight - frame.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeInfoWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		for (Marker marker : map.getMapScreenMarkers()) {
			if (marker.getPosition() == null) {
				continue;
			}
			Point p = projection.toScreenLocation(marker.getPosition());
			Drawable icon = icon(marker.getIcon());
			if (icon != null) {
				// The SDK's default anchor: bottom centre on the point.
				int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
				icon.setBounds(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
				icon.draw(canvas);
			}
		}
		Location location = map.getMyLocation();
		if (location != null) {
			Point p = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			MyLocationStyle style = map.getMyLocationStyle();
			Drawable icon = style == null ? null : icon(style.getMyLocationIcon());
			if (icon != null) {
				int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
				icon.setBounds(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
				icon.draw(canvas);
			} else {
				canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, dotPaint);
			}
		}
	}

	/**
	 * Only taps are handled: drags and pinches never move the camera, unlike the SDK's map
	 * gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Marker marker = markerAt((int) event.getX(), (int) event.getY());
			if (marker != null) {
				map.performMarkerClick(marker);
			}
		}
		return true;
	}

	// The topmost marker whose icon (at least 24dp square) covers the point.
	private Marker markerAt(int x, int y) {
		int min = (int) (24 * getResources().getDisplayMetrics().density);
		Projection projection = map.getProjection();
		List<Marker> markers = map.getMapScreenMarkers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.getPosition() == null) {
				continue;
			}
			Point p = projection.toScreenLocation(marker.getPosition());
			Drawable icon = icon(marker.getIcon());
			int w = Math.max(min, icon == null ? 0 : icon.getIntrinsicWidth());
			int h = Math.max(min, icon == null ? 0 : icon.getIntrinsicHeight());
			if (x >= p.x - w / 2 && x <= p.x + w / 2 && y >= p.y - h && y <= p.y) {
				return marker;
			}
		}
		return null;
	}

	private Drawable icon(BitmapDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		Drawable d = icons.get(descriptor.getResId());
		if (d == null) {
			d = getContext().getDrawable(descriptor.getResId());
			icons.put(descriptor.getResId(), d);
		}
		return d;
	}

	// View changes happen on the main thread; callers may be on another one.
	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}
}
