// Stand-in for the Baidu map SDK's MapStatusUpdate: a new centre and zoom, or bounds to fit into the map's size.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	MapStatus apply(int width, int height) {
		if (bounds == null)
			return new MapStatus(target, Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, zoom)));
		LatLng ne = bounds.northeast, sw = bounds.southwest;
		LatLng centre = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
		if (width <= 0 || height <= 0)
			return new MapStatus(centre, 15);
		double dx = ne.longitude - sw.longitude, dy = MapView.mercator(ne.latitude) - MapView.mercator(sw.latitude);
		double perDegree = Math.min(dx > 0 ? 0.8 * width / dx : Double.MAX_VALUE, dy > 0 ? 0.8 * height / dy : Double.MAX_VALUE);
		double z = Math.log(perDegree * 360 / 256) / Math.log(2);
		return new MapStatus(centre, (float) Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, z)));
	}
}
