/*
 * Shows a map with a start point read from stored coordinates and an end point passed in the
 * launching intent, then hands both to the Baidu navigation SDK for route planning. onCreate reads
 * and converts both points before building views, because the map-loaded callback and startNavi
 * read the location fields. Tapping any of the five preference labels sets a preference code and
 * starts planning at once. When the SDK calls onJumpToNavigator, the listener opens
 * NavigatorActivity with the start node. The MapView is built in code, and the activity's resume,
 * pause and destroy callbacks are passed on to it.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.utils.SPF;

import java.util.ArrayList;
import java.util.List;

/**
 * 规划线路图
 */
public class RoutePlanActivity extends BaseActivity {
	private ArrayList<View> viewList;
	private TextView tv_recomment, tv_avoid, tv_min_distance, tv_min_time,
			tv_min_money;

	private MapView mMapView;
	private FrameLayout mapViewlayout;

	/**
	 * 传给导航页的路线起点节点的key
	 */
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	/**
	 * 路线偏好，由点击的选项设定
	 */
	private int routePlanPreference = 1;

	/**
	 * startLocation/endLocation keep the stored coordinates and place the map markers. The "Gcj"
	 * copies are converted with "bd09ll2gcj" and feed the GCJ02 route nodes, so each pair must
	 * stay in step.
	 */
	private BDLocation startLocation, startLocationGcj;
	private BDLocation endLocation, endLocationGcj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getPoint must run before InitViews, because the map-loaded callback registered during
		// view setup reads startLocation and endLocation, and any click calls startNavi with the
		// converted copies.
		getPoint();
		InitViews();
	}

	private void getPoint() {
		Intent it = getIntent();
		// The start point comes from coordinates that SPF returns as strings. Double.parseDouble
		// throws NumberFormatException on a non-numeric value and NullPointerException on null,
		// and either one ends onCreate.
		double start_latitude = Double.parseDouble(SPF.getLatitude());
		double start_longitude = Double.parseDouble(SPF.getLongitude());
		startLocation = new BDLocation();
		startLocation.setLatitude(start_latitude);
		startLocation.setLongitude(start_longitude);
		startLocationGcj = LocationClient.getBDLocationInCoorType(startLocation,
				"bd09ll2gcj");

		// The caller must put "end_latitude" and "end_longitude" into the intent as decimal
		// strings. A missing extra reaches parseDouble as null and throws.
		double end_latitude = Double.parseDouble(it.getStringExtra("end_latitude"));
		double end_longitude = Double.parseDouble(it.getStringExtra("end_longitude"));
		endLocation = new BDLocation();
		endLocation.setLatitude(end_latitude);
		endLocation.setLongitude(end_longitude);
		endLocationGcj = LocationClient.getBDLocationInCoorType(endLocation,
				"bd09ll2gcj");
	}

	private void InitViews() {
		setView(R.layout.route_plan_activity, 1);
		setHeaderBar("导航");
		viewList = new ArrayList<View>();

		mapViewlayout = (FrameLayout) findViewById(R.id.mapview_layout);
		tv_recomment = (TextView) findViewById(R.id.tv_recomment);
		tv_avoid = (TextView) findViewById(R.id.tv_avoid);
		tv_min_distance = (TextView) findViewById(R.id.tv_min_distance);
		tv_min_time = (TextView) findViewById(R.id.tv_min_time);
		tv_min_money = (TextView) findViewById(R.id.tv_min_money);
		// All five labels send their clicks to onClick in this activity, which both sets the
		// preference and launches planning, so there is no separate confirm step.
		tv_recomment.setOnClickListener(this);
		tv_avoid.setOnClickListener(this);
		tv_min_distance.setOnClickListener(this);
		tv_min_time.setOnClickListener(this);
		tv_min_money.setOnClickListener(this);

		viewList.add(tv_recomment);
		viewList.add(tv_avoid);
		viewList.add(tv_min_distance);
		viewList.add(tv_min_time);
		viewList.add(tv_min_money);

		initMapView();
	}

	private void initMapView() {
		// The map view is created here and added to mapview_layout during onCreate. onResume calls
		// mMapView.onResume with no null check, so it relies on this view already existing.
		mMapView = new MapView(this);
		mapViewlayout.addView(mMapView);
		// Markers and the camera move wait for onMapLoaded, so overlays and the bounds animation
		// are applied to a map that has finished loading.
		mMapView.getMap().setOnMapLoadedCallback(
				new BaiduMap.OnMapLoadedCallback() {

					@Override
					public void onMapLoaded() {
						// 设置起始点标记
						MarkerOptions mMarkerOptions = new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ico_map_locate))
								.position(
										new LatLng(startLocation.getLatitude(),
												startLocation.getLongitude()))
								.zIndex(9).draggable(false);
						Marker marker = (Marker) mMapView.getMap().addOverlay(
								mMarkerOptions);

						// 设置终点标记
						MarkerOptions endMarkerOptions = new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ico_map_dest))
								.position(
										new LatLng(endLocation.getLatitude(),
												endLocation.getLongitude()))
								.zIndex(9).draggable(false);
						Marker endMarker = (Marker) mMapView.getMap()
								.addOverlay(endMarkerOptions);

						// The bounds hold exactly the two points, so newLatLngBounds pans and
						// zooms to fit both markers. If start and end are the same, the bounds
						// shrink to a single point.
						LatLngBounds bounds = new LatLngBounds.Builder()
								.include(new LatLng(startLocation.getLatitude(),
										startLocation.getLongitude()))
								.include(new LatLng(endLocation.getLatitude(),
										endLocation.getLongitude())).build();

						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngBounds(bounds);
						mMapView.getMap().animateMapStatus(u);

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passing the lifecycle on keeps the map's rendering in step with the activity. onPause
		// and onDestroy below do the same.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 地图位置相关
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The codes are recommended 1, min time 2, min distance 4, min money 8 and avoid 16. For
		// example, tapping tv_min_distance sets 4 and then plans the route. A click whose id
		// matches none of the cases keeps the previous value (1 by default) and still reaches
		// startNavi.
		switch (v.getId()) {
		case R.id.tv_recomment:
			routePlanPreference = 1;
			break;
		case R.id.tv_avoid:
			routePlanPreference = 16;
			break;
		case R.id.tv_min_distance:
			routePlanPreference = 4;
			break;
		case R.id.tv_min_time:
			routePlanPreference = 2;
			break;
		case R.id.tv_min_money:
			routePlanPreference = 8;
			break;
		}
		startNavi();
	}

	private void startNavi() {
		// Longitude is passed before latitude. The converted "Gcj" coordinates are used so the
		// values match the declared GCJ02 type.
		BNRoutePlanNode sNode = new BNRoutePlanNode(
				startLocationGcj.getLongitude(), startLocationGcj.getLatitude(),
				"起点", null, BNRoutePlanNode.CoordinateType.GCJ02);
		BNRoutePlanNode eNode = new BNRoutePlanNode(
				endLocationGcj.getLongitude(), endLocationGcj.getLatitude(),
				"终点", null, BNRoutePlanNode.CoordinateType.GCJ02);
		if (sNode != null && eNode != null) {
			// The list holds the start node first and the end node second. The listener keeps only
			// the start node to forward.
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);
			BaiduNaviManager.getInstance()
					.launchNavigator(this, list, routePlanPreference, true,
							new MyRoutePlanListener(sNode));
		}
	}

	/**
	 * Receives the SDK's route-plan callbacks for this activity and keeps the start node so it can
	 * be passed to the navigator page.
	 */
	public class MyRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public MyRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(RoutePlanActivity.this,
					NavigatorActivity.class);
			Bundle bundle = new Bundle();
			// Only the start node is forwarded, so NavigatorActivity gets neither the end node nor
			// the preference through this intent.
			bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
		}
	}
}
