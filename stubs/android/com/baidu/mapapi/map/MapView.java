// Stand-in for the Baidu map SDK's MapView: a FrameLayout with a plain map surface (child 0) and a logo
// ImageView (child 1). Each Marker is a clickable child view (its tag is the Marker) placed by projecting its
// position around the map status centre (Web-Mercator, 256*2^zoom/360 px per degree); polylines and the
// device position are drawn on the surface. The surface itself takes no taps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	boolean laidOut;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFEAE6DF);
		addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new ImageView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty here, so pausing or resuming changes nothing; the real view pauses and resumes its map
	 * rendering in these calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	void overlayAdded(Overlay o) {
		if (o instanceof Marker) {
			final Marker m = (Marker) o;
			ImageView v = new ImageView(getContext());
			if (m.icon != null)
				v.setImageResource(m.icon.resId);
			v.setTag(m);
			v.setOnClickListener(x -> {
				if (map.markerClickListener != null)
					map.markerClickListener.onMarkerClick(m);
			});
			// Markers stack in the order they were added, whatever their zIndex, which the real
			// map uses to order overlapping markers.
			addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		invalidate();
	}

	void overlaysCleared() {
		if (getChildCount() > 2)
			removeViews(2, getChildCount() - 2);
		invalidate();
	}

	static double mercator(double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	private PointF project(LatLng p) {
		MapStatus s = map.status;
		double scale = 256 * Math.pow(2, s.zoom) / 360;
		return new PointF((float) (getWidth() / 2 + (p.longitude - s.target.longitude) * scale),
				(float) (getHeight() / 2 - (mercator(p.latitude) - mercator(s.target.latitude)) * scale));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 2; i < getChildCount(); i++) {
			View v = getChildAt(i);
			PointF p = project(((Marker) v.getTag()).position);
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			v.layout(Math.round(p.x) - w / 2, Math.round(p.y) - h, Math.round(p.x) - w / 2 + w, Math.round(p.y));
		}
		if (!laidOut) {
			laidOut = true;
			post(map::mapLoaded);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		for (Overlay o : map.overlays) {
			if (!(o instanceof Polyline) || ((Polyline) o).points.isEmpty())
				continue;
			Polyline l = (Polyline) o;
			Path path = new Path();
			PointF p = project(l.points.get(0));
			path.moveTo(p.x, p.y);
			for (LatLng ll : l.points) {
				p = project(ll);
				path.lineTo(p.x, p.y);
			}
			paint.setColor(l.color);
			paint.setStrokeWidth(l.width);
			canvas.drawPath(path, paint);
		}
		if (map.myLocationEnabled && map.myLocation != null) {
			PointF p = project(new LatLng(map.myLocation.latitude, map.myLocation.longitude));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF3385FF);
			canvas.drawCircle(p.x, p.y, 10, paint);
		}
		super.dispatchDraw(canvas);
	}
}
