// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, the map status (centre, zoom) and the
// listeners of one MapView, and asks the view to redraw when they change.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	static final float MIN_ZOOM = 3, MAX_ZOOM = 21;

	private final MapView view;
	final List<Overlay> overlays = new ArrayList<>();
	MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 15);
	MyLocationData myLocation;
	boolean myLocationEnabled;
	OnMarkerClickListener markerClickListener;
	private OnMapLoadedCallback loadedCallback;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create();
		overlays.add(o);
		view.overlayAdded(o);
		return o;
	}

	public void clear() {
		overlays.clear();
		view.overlaysCleared();
	}

	/**
	 * The new status applies at once, with no animation, unlike the real map.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		status = update.apply(view.getWidth(), view.getHeight());
		view.requestLayout();
		view.invalidate();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (view.laidOut)
			view.post(this::mapLoaded);
	}

	void mapLoaded() {
		OnMapLoadedCallback cb = loadedCallback;
		loadedCallback = null;
		if (cb != null)
			cb.onMapLoaded();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/**
	 * The listener is dropped, so map taps never reach it, whereas the real map calls it for map
	 * and point-of-interest taps.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.invalidate();
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void hideInfoWindow() {
	}
}
