/*
 * Draws one order's vehicle trace on a Baidu map. onCreate requests the trace from GetVehicleTrace
 * using the vehicleId and orderId extras. The success callback hands the vehicletrace array to
 * showTrace, which adds the overlays and zooms to fit them. The MapView's lifecycle is forwarded
 * from this activity's resume, pause and destroy.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单的车辆轨迹
 */
public class VehicleTraceActivity extends BaseActivity {
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_vehicle_trace, 1);
		setHeaderBar("车辆轨迹");
		mMapView = (MapView) findViewById(R.id.bmapView);
		getTrace();
	}

	private void getTrace() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("VehicleID", getIntent().getStringExtra("vehicleId"));
		params.put("OrderID", getIntent().getStringExtra("orderId"));
		new AsyncHttpClient("GetVehicleTrace", new ServerAnswer() {

			@Override
			protected void onSuccess(JSONObject result) throws JSONException {
				showTrace(result.getJSONObject("content").getJSONArray("vehicletrace"));
			}
		}).execute(params);
	}

	/**
	 * Collects the points and their bounds in one pass. An empty array returns before the map is
	 * touched, since there is nothing to draw and no bounds to zoom to.
	 */
	private void showTrace(JSONArray trace) throws JSONException {
		List<LatLng> points = new ArrayList<LatLng>();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (int i = 0; i < trace.length(); i++) {
			JSONObject p = trace.getJSONObject(i);
			LatLng ll = new LatLng(p.getDouble("latitude"), p.getDouble("longitude"));
			points.add(ll);
			bounds.include(ll);
		}
		if (points.isEmpty()) {
			return;
		}
		BaiduMap map = mMapView.getMap();
		// A line needs at least two points; with a single point only the two markers are drawn,
		// both on that spot.
		if (points.size() > 1) {
			map.addOverlay(new PolylineOptions().points(points).color(0xAA3F88E8).width(8));
		}
		// The start marker sits on the first point and the end marker on the last, so array order
		// is taken as travel order.
		map.addOverlay(new MarkerOptions().position(points.get(0))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_locate)).zIndex(9));
		map.addOverlay(new MarkerOptions().position(points.get(points.size() - 1))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_map_dest)).zIndex(9));
		map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request and result code pair fetches the trace again; other results are
		// ignored and the overlays already drawn stay.
		if (requestCode == 833 && resultCode == 834) {
			getTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
