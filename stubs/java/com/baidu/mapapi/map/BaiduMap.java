// Stand-in for the Baidu Map SDK's BaiduMap: keeps overlays, status, type and listeners; turns MapView touches into map events.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);
		void onMapStatusChange(MapStatus status);
		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMyLocationClickListener {
		boolean onMyLocationClick();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private static final double METRES_PER_DEGREE = 111320;

	final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	// Baidu's opening view: central Beijing at zoom 12, zoom range 3 to 21.
	private MapStatus status = new MapStatus(0, new LatLng(39.915, 116.404), 12);
	private float maxZoom = 21, minZoom = 3;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocation;
	private OnMapClickListener mapClickListener;
	private OnMapStatusChangeListener statusListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener dragListener;
	private OnMyLocationClickListener myLocationClickListener;
	private float downX, downY;
	private LatLng downTarget;
	private Marker pressed;
	private boolean moved;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.toOverlay();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		for (Overlay o : overlays)
			o.map = null;
		overlays.clear();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus s = update.applyTo(status);
		// This stub tells no status listener about the change, whereas Baidu's map also reports
		// changes made through setMapStatus.
		status = new MapStatus(s.rotate, s.target, Math.max(minZoom, Math.min(maxZoom, s.zoom)));
	}

	// Nothing is drawn, so there is nothing to animate.
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		// The type is only stored in this stub; Baidu's map switches to satellite imagery.
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
	}

	// Only changes how the dot is drawn; the stand-in draws none.
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
		myLocationClickListener = listener;
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(b));
				callback.onSnapshotReady(b);
			}
		});
	}

	// A tap clicks the marker or my-location dot under it, else the map; a drag moves a draggable marker, else pans.
	boolean onTouch(MotionEvent e) {
		// This stub follows only single-finger taps and drags. Baidu's map also zooms and rotates
		// with pinch and two-finger gestures.
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			downTarget = status.target;
			pressed = markerAt(downX, downY);
			moved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop())
				return true;
			if (pressed != null && pressed.draggable) {
				if (!moved && dragListener != null)
					dragListener.onMarkerDragStart(pressed);
				moved = true;
				pressed.position = project(status.target, e.getX() - view.getWidth() / 2f, e.getY() - view.getHeight() / 2f);
				if (dragListener != null)
					dragListener.onMarkerDrag(pressed);
			} else {
				if (!moved && statusListener != null)
					statusListener.onMapStatusChangeStart(status);
				moved = true;
				pressed = null;
				status = new MapStatus(status.rotate, project(downTarget, downX - e.getX(), downY - e.getY()), status.zoom);
				if (statusListener != null)
					statusListener.onMapStatusChange(status);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved)
				tap(e.getX(), e.getY());
			else if (pressed != null && dragListener != null)
				dragListener.onMarkerDragEnd(pressed);
			else if (pressed == null && statusListener != null)
				statusListener.onMapStatusChangeFinish(status);
			return true;
		}
		return false;
	}

	private void tap(float x, float y) {
		Marker m = markerAt(x, y);
		if (m != null) {
			if (markerClickListener != null)
				markerClickListener.onMarkerClick(m);
		} else if (myLocationEnabled && myLocation != null
				&& near(new LatLng(myLocation.latitude, myLocation.longitude), x, y, 0, 0)) {
			if (myLocationClickListener != null)
				myLocationClickListener.onMyLocationClick();
		} else if (mapClickListener != null) {
			mapClickListener.onMapClick(project(status.target, x - view.getWidth() / 2f, y - view.getHeight() / 2f));
		}
	}

	private Marker markerAt(float x, float y) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (!(overlays.get(i) instanceof Marker))
				continue;
			Marker m = (Marker) overlays.get(i);
			Bitmap icon = m.icon == null ? null : m.icon.getBitmap();
			if (m.position != null && near(m.position, x, y, icon == null ? 0 : icon.getWidth(), icon == null ? 0 : icon.getHeight()))
				return m;
		}
		return null;
	}

	// Whether (x, y) falls on an icon of w x h standing on the point p, give or take a finger's width.
	private boolean near(LatLng p, float x, float y, int w, int h) {
		double mpp = metresPerPixel();
		float px = view.getWidth() / 2f + (float) ((p.longitude - status.target.longitude)
				* METRES_PER_DEGREE * Math.cos(Math.toRadians(status.target.latitude)) / mpp);
		float py = view.getHeight() / 2f - (float) ((p.latitude - status.target.latitude) * METRES_PER_DEGREE / mpp);
		Rect r = new Rect((int) (px - w / 2f), (int) (py - h), (int) (px + w / 2f), (int) py);
		int finger = (int) (24 * view.getResources().getDisplayMetrics().density);
		r.inset(-finger, -finger);
		return r.contains((int) x, (int) y);
	}

	// Plain projection: at zoom 18 a pixel is a metre, and each zoom level halves that.
	private LatLng project(LatLng centre, float dx, float dy) {
		double mpp = metresPerPixel();
		return new LatLng(centre.latitude - dy * mpp / METRES_PER_DEGREE,
				centre.longitude + dx * mpp / (METRES_PER_DEGREE * Math.cos(Math.toRadians(centre.latitude))));
	}

	private double metresPerPixel() {
		return Math.pow(2, 18 - status.zoom);
	}
}
