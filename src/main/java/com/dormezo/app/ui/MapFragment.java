/*
 * Shows nearby cars or charging points as markers on a Baidu map and runs car booking, unlock,
 * lock and return requests from the popup that opens when a marker is tapped. onResume either
 * starts a GPS request or, after an address search, reuses the searched centre. The location
 * listener stores the fix in SPF and LocationCenter, then posts WHAT_LOCATION_SUCC to handler,
 * which recentres the map and calls loadData. loadData goes through DoGet to a PostDo callback,
 * which replaces the point lists owned by the parent HomeFragment; ShowMarkers then redraws them
 * and records each marker's Poi in poiSet for OnMarkerClick. setParent must run before data or
 * broadcasts arrive, since most paths dereference home.
 */
package com.dormezo.app.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseFragment;
import com.dormezo.app.entity.Address;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.entity.Vehicle;
import com.dormezo.app.net.AsyncBitmapLoader;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.net.NetConst;
import com.dormezo.app.slideview.fragment.HomeFragment;
import com.dormezo.app.slideview.fragment.HomeFragment.Page;
import com.dormezo.app.slideview.fragment.HomeFragment.ShowType;
import com.dormezo.app.utils.Ld;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.utils.Utils;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment {
	/**
	 * Holds the same action string as Broadcast_Action_Update_NEAR_CAR below.
	 */
	public static final String Broadcast_On = "com.asiasofti.banma.updatenearcar";
	public static final String BROADCAST_ACTION_ORDERCAR_SUCC = "com.asiasofti.banma.order_car_succ";
	/**
	 * Endpoint names passed as the first argument to AsyncHttpClient by unlockCar, lockCar,
	 * returnCar and the order lookups.
	 */
	private static final String return_car_url = "ReturnVehicle";
	private static final String lock_url = "CloseVehicle";
	private static final String unlock_url = "StartVehicle";
	private static final String find_car_url = "LookingVehicle";
	private static final String Get_User_Order_url = "GetUserOrderVehicle";
	public static final String BroadCast_Action_RETURN_CAR_SUCCESS = "com.asiasofti.banma.returncarsuccess";
	public final static String TAG = "MapFragment";
	/**
	 * Of these public endpoint names, only url_NearVehicle and url_ChargingPoints are requested by
	 * this class.
	 */
	public static final String url_AllVehicle = "GetAllVehicles";
	public static final String url_Maintenace = "GetNearPits";
	public static final String url_ChargingPoints = "GetNearChargingPoints";
	public static final String url_ChargingStation = "GetNearChargingpies";
	public static final String url_NearVehicle = "GetNearVehicles";

	public static final String Broadcast_Action_Update_NEAR_CAR = "com.asiasofti.banma.updatenearcar";
	/**
	 * Parent fragment that owns the NearCar and NearChargingPoint lists plus mShowType and mPage;
	 * it stays null until setParent is called.
	 */
	private HomeFragment home;
	private MapView mMapView;
	/** 地图 */
	private BaiduMap mBaiduMap;
	/**
	 * Created and given myListener in initLocationClient, started by startRequestLocation, stopped
	 * after the first accepted fix and again in onDestroy.
	 */
	LocationClient mLocClient;
	/** 进度条对话框 */
	private ProgressDialog exec_dialog;
	private ImageView mask;
	/** 当前页面 **/
	private Page mCurrentPage;
	/**
	 * Vehicle-detail endpoint; OrderIt calls it first and then sends the returned id to makeorder.
	 */
	private String detail_url = "GetVehicleInfoByID";
	private String makeorder = "UserOrderVehicle";

	/**
	 * Set to 1 while a location request is running and to 0 when a callback arrives;
	 * startRequestLocation refuses to start while it is 1.
	 */
	private int locationFlag = -1;
	/**
	 * 0 means no refresh is pending; PostDo sets the car and charging flags back to 0 on every
	 * response, and Receiver skips its refresh while updateFlag_nearCar is 1.
	 */
	private int updateFlag_nearCar = 0;
	private int updateFlag_nearPie = 0;// 0 没有更新则执行更新操作
	private int updateFlag_nearPit = 0;
	/** Marker->Poi */
	private Map<Marker, Poi> poiSet = new HashMap<>();
	private Gson gson = new Gson();
	/** 百度地图标志 **/
	BitmapDescriptor icon;
	/** 上次更新附近车辆时间0 **/
	private long NearVehiclelastupdatatime = 0;
	/** 上次更新附近充电站时间0 **/
	private long NearPielastupdatatime = 0;
	/** 上次更新附近 服务网点时间0 **/
	private long NearPitlastupdatatime = 0;
	/** 上次GPS定位时间 **/
	private long lastlocationtime = 0;
	/**
	 * Set when an info window is clicked; animateMap centres on it once and then clears it.
	 */
	private LatLng rememberLocation = null;
	/** 地图中心Marker **/
	private Marker LocationCenterMarker;
	BitmapDescriptor Centericon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_center);
	/** 中心点 **/
	private LatLng LocationCenter;
	/** 对话框 **/
	private ProgressDialog fresh_car_dialog;
	private ProgressDialog fresh_pie_dialog;
	private ProgressDialog fresh_pit_dialog;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Counts accepted callbacks since the last start; only the first one is handled, because the
	 * 1000 ms scan span can deliver more before stop() takes effect.
	 */
	private int callbackcount = 0;
	/**
	 * True between onResume and onPause; ShowMarkers and centerCurrentLocation do nothing while it
	 * is false.
	 */
	private boolean isfront = false;
	/**
	 * Points at one of home's lists rather than a copy, so PostDo's clear/addAll shows up here,
	 * and clearing it empties home's list too.
	 */
	private List<Poi> currentPois = null;
	/**
	 * True after an address search; onResume then skips GPS and draws around the searched point
	 * until getAddressFromLatLng resets it.
	 */
	private boolean mStopLocation = false;
	private boolean isFirst = true;
	/**
	 * Lets the "found N items" toast appear once per menu-triggered load; PostDo sets it to false
	 * after showing it.
	 */
	private boolean isShowTip = true;
	
	/**
	 * Handler built with no Looper argument, so it runs its messages on the thread that created
	 * the fragment and moves location results there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// LocationCenter already holds the new fix at this point. If the fix arrives within 10
			// s of the request, startRequestLocation inside centerCurrentLocation returns false,
			// so the map animates to the fix and loadData fetches points around it.
			case WHAT_LOCATION_SUCC:
				centerCurrentLocation();
				loadData();// 获取附近的点
				break;
			default:
				break;
			}
		}
	};
	public static final int WHAT_LOCATION_SUCC = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected View initView(LayoutInflater inflater) {
		// Inflated with no parent; the base class is expected to attach the returned view.
		View v = inflater.inflate(R.layout.map_frag_layout, null);
		mMapView = (MapView) v.findViewById(R.id.bmapView);
		fresh_car_dialog = new ProgressDialog(mContext);
		fresh_pie_dialog = new ProgressDialog(mContext);
		fresh_pit_dialog = new ProgressDialog(mContext);
		exec_dialog = new ProgressDialog(mContext);

		fresh_car_dialog.setCanceledOnTouchOutside(false);
		fresh_pie_dialog.setCanceledOnTouchOutside(false);
		fresh_pit_dialog.setCanceledOnTouchOutside(false);
		exec_dialog.setCanceledOnTouchOutside(false);

		mBaiduMap = mMapView.getMap();
		mBaiduMap.setBuildingsEnabled(true);
		((ImageView) (mMapView.getChildAt(1))).setVisibility(View.GONE);
		hideZoomButton();

		mask = (ImageView) v.findViewById(R.id.map_mask);

		// Must come after mBaiduMap is set, because initLocationClient enables the my-location
		// layer on it.
		initLocationClient();
		return v;
	}
	

	/**
	 * Must be called before UpdateData, any data response or any broadcast, because all of them
	 * read home's fields.
	 */
	public void setParent(HomeFragment home) {
		this.home = home;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected void setListener() {
		// Marker taps go to OnMarkerClick; taps on empty map only close an open info window.
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClick());
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// Returning false leaves taps on the map's own POIs unhandled.
				return false;
			}

			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// The map view is hidden while paused and shown again in onResume.
		mMapView.setVisibility(View.INVISIBLE);
		isfront = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		isfront = true;
		mMapView.setVisibility(View.VISIBLE);
		Ld.d(TAG, "MapFragment.onResume");
		// On the GPS path, LocationCenter is rebuilt from the stored SPF strings
		// (Double.parseDouble throws if they are not numbers), and the request may be throttled.
		// The search path adds the centre marker at z-index 9 and loads points at once.
		if (!mStopLocation) {
			LocationCenter = new LatLng(Double.parseDouble(SPF.getLatitude()), Double.parseDouble(SPF.getLongitude()));
			startRequestLocation();
		} else {
			// 地图中心图标
			LocationCenterMarker = 
						(Marker) mBaiduMap.addOverlay(new MarkerOptions().position(LocationCenter).icon(Centericon).zIndex(9).draggable(true));
			loadData();
		}
		// If a marker's info window was clicked before leaving, animateMap centres on that point
		// instead of LocationCenter.
		animateMap(LocationCenter.latitude, LocationCenter.longitude);
		// Redraws currentPois, because responses that arrived while isfront was false did not draw
		// anything.
		ShowMarkers(currentPois);// 切换后再刷新图标
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Ld.d(TAG, "onDestroy");
		// The listener is unregistered before the client is stopped so that no late fix reaches a
		// destroyed map.
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		mMapView.onDestroy();
		
	}

	/**
	 * Returns true only for NEAR_CAR or CHARGING_POINT, when more than 10 s have passed since the
	 * last update and no refresh is pending. For example, with NearPielastupdatatime = 100000, it
	 * is false at 105000 (5000 ms) and true at 111000 (11000 > 10000); every other page returns
	 * false.
	 */
	private boolean isneedupdate() {
		long curtime = System.currentTimeMillis();
		switch (mCurrentPage) {
		case NEAR_CAR:
			if (curtime - NearVehiclelastupdatatime > 10 * 1000 && updateFlag_nearCar == 0)
				return true;

			break;
		case CHARGING_POINT:
			if (curtime - NearPielastupdatatime > 10 * 1000 && updateFlag_nearPie == 0)
				return true;
			break;
		}
		return false;

	}

	@Override
	public void UpdateData(Bundle bd) {
		// The bundle carries the enum name as a string; Page.valueOf throws for an unknown name
		// and NullPointerException for a missing one.
		Page page = Page.valueOf(bd.getString("page"));
		boolean load = bd.getBoolean("load");
		this.mCurrentPage = page;
		// Page is set before setCurrentPois and before the icon choice, since both switch on
		// mCurrentPage; other pages keep the previous icon.
		setCurrentPois();
		// 更新标志,选择界面更新
		if (mCurrentPage == Page.NEAR_CAR) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_car_icon_press);
		} else if (mCurrentPage == Page.CHARGING_POINT) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_chargingpoint_icon_press);
		}
		
		if (mContext != null && load) {
			isShowTip = true;//菜单点击单独处理一下
			loadData();
			// Draws the cached list at once while the request is in flight; PostDo redraws when
			// the response arrives.
			ShowMarkers(currentPois);// 切换后再刷新图标
		}
	}

	/**
	 * 设置当前点数据
	 */
	public void setCurrentPois() {
		// Only assigns a reference; for any other page currentPois keeps pointing at the previous
		// list.
		switch (this.mCurrentPage) {
		case NEAR_CAR:
			currentPois = home.NearCar;
			break;
		case CHARGING_POINT:
			currentPois = home.NearChargingPoint;
			break;
		default:
			break;
		}

	}

	/**
	 * Checks the network, picks endpoint, JSON array key and dialog by page, and sends the
	 * request; pages other than NEAR_CAR and CHARGING_POINT return without sending anything.
	 */
	public void loadData() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			Ld.d(TAG, "no network");
			return;
		}
		Ld.d(TAG, mCurrentPage + " loadData");
		String url;
		String poiKey;
		ProgressDialog dialog;
		switch (this.mCurrentPage) {
		case NEAR_CAR:
			isFirst = true;
			url = url_NearVehicle;
			poiKey = "vehicleinfo";
			dialog = fresh_car_dialog;
			break;
		case CHARGING_POINT:
			url = url_ChargingPoints;
			poiKey = "getnearchargingpoints";
			// The charging timestamp is set when the request goes out, not when it returns, so
			// isneedupdate blocks repeats for 10 s even while the request is pending.
			NearPielastupdatatime = System.currentTimeMillis();
			dialog = fresh_pie_dialog;
			break;
		default:
			return;
		}
		DoGet(url, mCurrentPage, poiKey, dialog);
	}

	/**
	 * Sends one request for all points near LocationCenter, which must already be set. Coordinates
	 * are turned into strings by concatenation, e.g. 39.9 becomes "39.9".
	 */
	private void DoGet(String url, Page curr, String key, ProgressDialog dialog) {
		Map<String, String> params = new HashMap<String, String>();
	
		params.put("PageNum", "1000000");//页大小,临时解决服务端数据过多的问题
		params.put("CurrentPage", "1");//当前页码,临时解决服务端数据过多的问题
		params.put("Latitude", LocationCenter.latitude + "");
		params.put("Longitude", LocationCenter.longitude + "");

		// The page, key and dialog travel with the callback, so a response fills the list of the
		// page that asked for it even if the user has switched pages since.
		AsyncHttpClient client = new AsyncHttpClient(url, new PostDo(curr, key, dialog));
		client.execute(params);
	}

	/**
	 * One instance per request; tmp collects that response's points before they replace the shared
	 * list.
	 */
	private class PostDo implements AsyncHttpClient.PostRunnable {
		private Page updatePage;
		private String key;
		List<Poi> tmp;
		private ProgressDialog dialog;

		public PostDo(Page page, String key, ProgressDialog dialog) {
			this.updatePage = page;
			this.key = key;
			tmp = new ArrayList<Poi>();
			this.dialog = dialog;

		}

		@Override
		public void run(JSONObject result) {
			parsePois(result);
		}

		/**
		 * On "success", each object in content[key] becomes a Poi through Gson, tagged with the
		 * requesting page, and the new items replace that page's list in home. Markers are redrawn
		 * only if that page is still current; for example, a car response that arrives after a
		 * switch to CHARGING_POINT updates home.NearCar but leaves the map alone.
		 */
		protected void parsePois(JSONObject result) {
			if (result != null) {
				try {
					String state = result.getString("state");
					if ("success".equals(state)) {
						JSONArray array = result.getJSONObject("content").getJSONArray(key);
						for (int i = 0; i < array.length(); i++) {
							Poi p = gson.fromJson(array.getJSONObject(i).toString(), Poi.class);
							p.setType(updatePage);
							tmp.add(p);
						}
						switch (updatePage) {
						case NEAR_CAR:
							// Locks the same list object that ShowMarkers locks while iterating,
							// so a redraw never sees a half-replaced list.
							synchronized (home.NearCar) {
								home.NearCar.clear();
								home.NearCar.addAll(tmp);
							}
							break;
						case CHARGING_POINT:
							synchronized (home.NearChargingPoint) {
								home.NearChargingPoint.clear();
								home.NearChargingPoint.addAll(tmp);
							}
							break;
						default:
							break;
						}

						if (updatePage == mCurrentPage)
							ShowMarkers(currentPois);
						// Keeps the list view in step with the map when the parent shows the same
						// page as a list.
						NotifyDataChange();
						
						if(isShowTip){
							Utils.toast(mContext, "共找到:"+tmp.size() + "条数据");
							isShowTip = false;
						}
					} else if ("faild".equals(state)) {
						Utils.toast(mContext, "" + result.getString("message"));
						resetFlags();
					}

				} catch (JSONException e) {
					resetFlags();
					Utils.toast(mContext, "解析数据异常");
					e.printStackTrace();
				} finally {
					// Runs after success, the "faild" state, any other state and JSONException, so
					// the dialog and the pending flag are always cleared once a non-null result
					// arrives. Every page other than NEAR_CAR resets updateFlag_nearPie.
					if (dialog.isShowing())
						dialog.dismiss();
					if (updatePage == Page.NEAR_CAR)
						updateFlag_nearCar = 0;
					else
						updateFlag_nearPie = 0;
				}
			} else {
				// A null result is handled outside the try: the dialog is closed, an error toast
				// is shown, and the throttle is reset.
				if (dialog.isShowing())
					dialog.dismiss();
				Utils.toast(mContext, "网络数据异常");
				resetFlags();
			}
		}

		/**
		 * Sets the timestamp to 0 as well as the flag, so the next isneedupdate check for this
		 * page passes at once.
		 */
		private void resetFlags() {
			switch (updatePage) {
			case NEAR_CAR:
				NearVehiclelastupdatatime = 0;
				updateFlag_nearCar = 0;
				break;
			case CHARGING_POINT:
				NearPielastupdatatime = 0;
				updateFlag_nearPie = 0;
				break;
			default:
				break;
			}

		}

		/**
		 * ListFragment.adapter is static and may be null when no list has been built, so it is
		 * checked before notifying.
		 */
		private void NotifyDataChange() {
			if (home.mShowType == ShowType.LIST && home.mPage == this.updatePage) {
				if (ListFragment.adapter != null) {
					ListFragment.adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * 显示Marker标记
	 */
	private synchronized void ShowMarkers(List<Poi> ls) {
		if(ls==null)
			return;
		if(!isfront)
			return;
		poiSet.clear();
		
		mBaiduMap.clear();
		synchronized (ls) {
			for (final Poi p : ls) {
				LatLng llA = new LatLng(Double.parseDouble(p.getLatitude()), Double.parseDouble(p.getLongitude()));

				if (mCurrentPage == Page.CHARGING_POINT) {
					llA = new LatLng(Double.parseDouble(p.getLatitude()), Double.parseDouble(p.getLongitude()));
				}
				OverlayOptions ooA = new MarkerOptions().position(llA).icon(icon).zIndex(Integer.MAX_VALUE).draggable(true);
				Marker m = (Marker) mBaiduMap.addOverlay(ooA);
				poiSet.put(m, p);
			}
		}

		// The centre marker comes back at z-index 0, below the POI markers, and the field is
		// updated to the new Marker object.
		if (LocationCenterMarker != null) { //有可能mBaiduMap.clear()清除点了，需要重新添加点
			// 地图中心图标
			OverlayOptions ooA = new MarkerOptions().position(LocationCenter).icon(Centericon).zIndex(0).draggable(true);
			LocationCenterMarker = (Marker) mBaiduMap.addOverlay(ooA);
		} 

	}

	@Deprecated
	public void setMask(boolean visiable) {
		if (!visiable) {
			mask.setVisibility(View.GONE);
		} else {
			mask.setVisibility(View.VISIBLE);
			mMapView.setDrawingCacheEnabled(true);
			mMapView.buildDrawingCache();
			Bitmap bmp = mMapView.getDrawingCache();
			if (bmp != null) {
				mask.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * 开始定位
	 * 
	 * @return
	 */
	private boolean startRequestLocation() {
		long curtime = System.currentTimeMillis();
		Ld.d(TAG, "current location time=" + curtime);
		if (curtime - this.lastlocationtime >= 10 * 1000 && locationFlag != 1) {
			Ld.d(TAG, "last location time=" + lastlocationtime);
			lastlocationtime = curtime;
			locationFlag = 1;
			callbackcount = 0;
			Utils.openGPS(mContext);
			LocationClientOption option = new LocationClientOption();

			option.setOpenGps(true);// 打开gps
			// bd09ll gives latitude/longitude in the same coordinate system the Baidu map uses, so
			// fixes can be placed on the map without conversion.
			option.setCoorType("bd09ll"); // 设置坐标类型
			// Asks for a fix every 1000 ms; the listener stops the client after the first accepted
			// one.
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

			mLocClient.setLocOption(option);
			mLocClient.start();
			return true;
		}
		return false;
	}

	/**
	 * 初始化定位时客户端
	 */
	private void initLocationClient() {
		// The my-location layer must be on for setMyLocationData in the listener to be drawn.
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(mContext);
		mLocClient.registerLocationListener(myListener);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null) {
				callbackcount = 0;
				locationFlag = 0;
				lastlocationtime = 0;
				return;
			}

			// Only the first callback after a start is handled; later ones before stop() are
			// ignored because callbackcount is already 1.
			if (callbackcount <= 0) {
				callbackcount++;
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

				Ld.d(TAG, "定位地址：" + location.getStreet());
				// Saved as strings so onResume can rebuild LocationCenter later; reading them back
				// below keeps LocationCenter identical to the stored values.
				SPF.setLatitude(locData.latitude + "");
				SPF.setLongitude(locData.longitude + "");
				SPF.setCurrentCity(location.getCity());
				
				LocationCenter = new LatLng(Double.parseDouble(SPF.getLatitude()), Double.parseDouble(SPF.getLongitude()));
				// Starts the address lookup before the fix is drawn and leaves search mode if it
				// was on.
				getAddressFromLatLng();// 获取当地位置地址
				mBaiduMap.setMyLocationData(locData);
				locationFlag = 0;
				mLocClient.stop();

				// Hands the fix to handler, which recentres the map and loads nearby points.
				Message.obtain(handler,WHAT_LOCATION_SUCC).sendToTarget();
				
				Ld.d(TAG, "location Succ");
			}

		}
	}

	/**
	 * 动画效果
	 */
	private void animateMap(double latitude, double longitude) {
		LatLng ll;
		if (rememberLocation == null)
			ll = new LatLng(latitude, longitude);
		else {
			ll = rememberLocation;
			rememberLocation = null;
		}

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, mBaiduMap.getMaxZoomLevel() - 6);
		mBaiduMap.animateMapStatus(u);
	}

	/**
	 * 私有类，用于处理用户点击Maker后的逻辑
	 * 
	 * 
	 */
	class OnMarkerClick implements OnMarkerClickListener {
		private Poi poi;
		InfoWindow.OnInfoWindowClickListener onClickMapToastlistener = new InfoWindow.OnInfoWindowClickListener() {
			public void onInfoWindowClick() {
				// Saved so that onResume, after returning from the detail screen, centres on this
				// point instead of LocationCenter.
				rememberLocation = new LatLng(Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude()));
				Intent it = new Intent();
				if (mCurrentPage == Page.NEAR_CAR) {
					it.setClass(mContext, NearCarDetailsActivity.class);

				} else {
					it.setClass(mContext, ChargingAndMaintanceStationDetailsActivity.class);
				}
				it.putExtra("poi", poi);
				it.putExtra("page", mCurrentPage);
				MapFragment.this.startActivity(it);
				mBaiduMap.hideInfoWindow();
			}
		};

		@Override
		public boolean onMarkerClick(Marker marker) {
			poi = poiSet.get(marker);
			// Lowers the tapped marker's z-index by one on each tap.
			marker.setZIndex(marker.getZIndex() - 1);
			if (poi != null) {
				showPopupWindow(poi);
				// Returning true consumes taps on POI markers; markers not in poiSet, such as the
				// centre icon, return false.
				return true;
			}
			return false;
		}

	}

	/**
	 * Reads vehicleid, settlementmoney, mileage and minutes from the order; if any is missing the
	 * JSONException is printed and no dialog appears.
	 */
	protected void showCommentsDialog(JSONObject content) {
		try {
			final String vid = content.getString("vehicleid");
			String costMoney = content.getString("settlementmoney");
			String mileage = content.getString("mileage");
			String Minutes = content.getString("minutes");

			Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("您本次用车行驶" + mileage + "公里，历时"+ Minutes +"分钟，共花费" + costMoney + "元");
			builder.setNegativeButton("放弃评论", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton("立即评论", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent it = new Intent(mContext,CarCommentActivity.class);
					it.putExtra("vid", vid);
					getActivity().startActivity(it);
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends the unlock request with no parameters while the progress dialog shows, and reports the
	 * success, "faild" or "login" state as a toast.
	 */
	private void unlockCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			return;
		}
		
		exec_dialog.setMessage("正在发送开锁指令，请稍后...");
		exec_dialog.show();
		// The callback closes the dialog first, so it closes even when parsing fails.
		AsyncHttpClient client = new AsyncHttpClient(unlock_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				if (result != null) {
					try {
						String state = result.getString("state");
						if ("success".equals(state)) {
							Utils.toast(mContext, "开锁成功，欢迎使用");
						} else if ("faild".equals(state)) {
							Utils.toast(mContext, result.getString("message"));
						} else if ("login".equals(state)) {
							Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
						}
					} catch (JSONException e) {
						Utils.toast(mContext, "解析数据异常");
						e.printStackTrace();
					}

				} else {
					Utils.toast(mContext, "网络数据异常");
				}

			}
		});
		client.execute();
	}

	/**
	 * Same flow as unlockCar, sent to the lock endpoint.
	 */
	private void lockCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			return;
		}
		exec_dialog.setMessage("正在发送锁车指令，请稍后...");
		exec_dialog.show();
		AsyncHttpClient client = new AsyncHttpClient(lock_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				if (result != null) {
					try {
						String state = result.getString("state");
						if ("success".equals(state)) {
							Utils.toast(mContext, "锁车成功");
						} else if ("faild".equals(state)) {
							Utils.toast(mContext, result.getString("message"));
						} else if ("login".equals(state)) {
							Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
						}
					} catch (JSONException e) {
						Utils.toast(mContext, "解析数据异常");
						e.printStackTrace();
					}

				} else {
					Utils.toast(mContext, "网络数据异常");
				}
			}
		});
		client.execute();
	}

	/**
	 * Same flow as unlockCar. On success it also broadcasts the return-success action, which
	 * Receiver uses to reload cars, then shows the trip summary from content.orderinfo.
	 */
	private void returnCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			return;
		}
		exec_dialog.setMessage("正在发送还车指令，请稍后...");
		exec_dialog.show();
		AsyncHttpClient client = new AsyncHttpClient(return_car_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				if (result != null) {
					try {
						String state = result.getString("state");
						if ("success".equals(state)) {
							Utils.toast(mContext, "还车成功，谢谢使用");
							mContext.sendBroadcast(new Intent(BroadCast_Action_RETURN_CAR_SUCCESS));
							// If orderinfo is missing, the JSONException is caught after the
							// success toast and a parse-error toast follows.
							showCommentsDialog(result.getJSONObject("content").getJSONObject("orderinfo"));
						} else if ("faild".equals(state)) {
							Utils.toast(mContext, result.getString("message"));
						} else if ("login".equals(state)) {
							Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
						}
					} catch (JSONException e) {
						Utils.toast(mContext, "解析数据异常");
						e.printStackTrace();
					}

				} else {
					Utils.toast(mContext, "网络数据异常");
				}
			}
		});
		client.execute();
	}

	/**
	 * OrderIt runs only on the positive button; the negative button has no listener, so it just
	 * closes the dialog.
	 */
	private void makeOrder(final Poi poi) {
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("您即将预约此电动车，预约成功后，请尽快前去取车！").setNegativeButton("取消", null).setPositiveButton("立即预约", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				OrderIt(poi);
			}
		});
		builder.create().show();
	}

	/**
	 * Booking takes two requests: first the vehicle detail with the user's stored position, then
	 * the id from the returned Vehicle is posted to makeorder and handled by parseOrder. The
	 * progress dialog covers only the first request.
	 */
	private void OrderIt(Poi poi) {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			return;
		}
		exec_dialog.setMessage("正在预约，请稍后");
		exec_dialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("VehicleID", poi.getId());
		params.put("Longitude", SPF.getLongitude());
		params.put("Latitude", SPF.getLatitude());
		AsyncHttpClient client = new AsyncHttpClient(detail_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				if (result != null) {
					try {
						String state = result.getString("state");
						if ("success".equals(state)) {
							JSONObject obj = result.getJSONObject("content").getJSONObject("vehicleinfo");
							Vehicle vehicle = gson.fromJson(obj.toString(), Vehicle.class);

							Map<String, String> params = new HashMap<String, String>();
							params.put("VehicleID", vehicle.getId());
							AsyncHttpClient client = new AsyncHttpClient(makeorder, new AsyncHttpClient.PostRunnable() {
								@Override
								public void run(JSONObject result) {
									parseOrder(result);
								}
							});
							client.execute(params);
						} else if ("faild".equals(state)) {
							Utils.toast(mContext, "" + result.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.toast(mContext, "" + e.getMessage());
					}
				} else {
					Utils.toast(mContext, "操作异常");
				}
			}
		});
		client.execute(params);
	}

	/**
	 * The message is read before the state check, so a response without "message" counts as a
	 * parse error even on success.
	 */
	private void parseOrder(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				String message = result.getString("message");
				if ("success".equals(state)) {
					Utils.toast(mContext, message);
					// The order-success broadcast lets Receiver reload cars, and the booking
					// screen then opens.
					mContext.sendBroadcast(new Intent(BROADCAST_ACTION_ORDERCAR_SUCC));
					Intent it = new Intent(mContext, MyBookingCarActivity.class);
					startActivity(it);
				} else if ("faild".equals(state)) {
					Utils.toast(mContext, message);
				} else if ("login".equals(state)) {
					Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
				}
			} catch (JSONException e) {
				Utils.toast(mContext, "解析数据异常");
				e.printStackTrace();
			}
		} else {
			Utils.toast(mContext, "网络数据异常,请稍后重试");
		}
	}

	/**
	 * 直接总服务器获取Vehicle详情
	 * 
	 * @param poi
	 */
	private void getVehicle(Poi poi) {
		exec_dialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("VehicleID", poi.getId());
		params.put("Longitude", SPF.getLongitude());
		params.put("Latitude", SPF.getLatitude());
		AsyncHttpClient client = new AsyncHttpClient(detail_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				parseVehicle(result);
			}
		});
		client.execute(params);
	}

	/**
	 * A null result, a "faild" state, or any exception while parsing or converting ends in a
	 * toast.
	 */
	private void parseVehicle(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					JSONObject obj = result.getJSONObject("content").getJSONObject("vehicleinfo");
					Vehicle vehicle = gson.fromJson(obj.toString(), Vehicle.class);

				} else if ("faild".equals(state)) {
					Utils.toast(mContext, "" + result.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.toast(mContext, "" + e.getMessage());
			}
		} else {
			Utils.toast(mContext, "操作异常");
		}
	}
	

	/**
	 * Fetches the user's current order with no parameters; parseUserOrder turns
	 * content.ordervehicle into an OrderVehicle.
	 */
	private void getUserOrder() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			Utils.toast(mContext, "没有检测到网络");
			return;
		}
		exec_dialog.show();
		AsyncHttpClient client = new AsyncHttpClient(Get_User_Order_url, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				exec_dialog.dismiss();
				parseUserOrder(result);
			}
		});
		client.execute();
	}

	protected void parseUserOrder(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					JSONObject obj = result.getJSONObject("content").getJSONObject("ordervehicle");
					MyBookingCarActivity.OrderVehicle ov = gson.fromJson(obj.toString(), MyBookingCarActivity.OrderVehicle.class);
				} else if ("faild".equals(state)) {
					Utils.toast(mContext, result.getString("message"));
				} else if ("login".equals(state)) {
					Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Utils.toast(mContext, "解析数据异常");
			}

		} else {
			Utils.toast(mContext, "网络数据异常");
		}
	}

	/**
	 * Builds a popup for the tapped point. For cars, the order button shows first, then an async
	 * lookup of the user's current order shows start/pause/stop instead when its vehicle id
	 * matches this car. Other types get the service layout, and only charging points open a detail
	 * screen when tapped.
	 */
	private void showPopupWindow(final Poi poi) {
		final View contentView;
		if (poi.getType() == Page.NEAR_CAR) {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.map_pop_window, null);
			RelativeLayout rlInfo = (RelativeLayout) contentView.findViewById(R.id.rl_info);
			((TextView) contentView.findViewById(R.id.car_name)).setText(poi.getName());
			((TextView) contentView.findViewById(R.id.car_price)).setText(poi.getMinutesprice() + "元/分钟");
			((TextView) contentView.findViewById(R.id.car_address)).setText(poi.getAddress());
			((TextView) contentView.findViewById(R.id.car_power_available)).setText(poi.getElectricity());
			((TextView) contentView.findViewById(R.id.car_max_stroke)).setText(poi.getRange());
			ImageView icon = (ImageView) contentView.findViewById(R.id.car_icon);
			
			// this.icon refers to the marker icon field, not the local ImageView of the same name.
			icon.setImageBitmap(this.icon.getBitmap());
			
			rlInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent();

					it.setClass(mContext, NearCarDetailsActivity.class);

					it.putExtra("page", mCurrentPage);
					it.putExtra("poi", poi);

					((MainActivity) mContext).startActivityForAnima(it);
				}
			});
			/* one kind btn */
			final Button btnOrder = (Button) contentView.findViewById(R.id.btn_order);
			btnOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent();

					it.setClass(mContext, NearCarDetailsActivity.class);

					it.putExtra("page", mCurrentPage);
					it.putExtra("poi", poi);
					((MainActivity) mContext).startActivityForAnima(it);
				}
			});

			/* another kind btn */
			final Button btnStart = (Button) contentView.findViewById(R.id.btn_start);
			btnStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unlockCar();
				}
			});

			final Button btnPause = (Button) contentView.findViewById(R.id.btn_pause);
			btnPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lockCar();
				}
			});

			final Button btnStop = (Button) contentView.findViewById(R.id.btn_stop);
			btnStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnCar();
				}
			});

			// 初始化
			btnOrder.setVisibility(View.VISIBLE);
			btnStart.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
			if (!NetWorkHelper.isNetworkAvailable(mContext))
				return;
			AsyncHttpClient client = new AsyncHttpClient(Get_User_Order_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					if (result != null) {
	

						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								JSONObject obj = result.getJSONObject("content").getJSONObject("ordervehicle");
								// The buttons are changed after the popup is already on screen,
								// since this callback runs once the order lookup returns.
								MyBookingCarActivity.OrderVehicle ov = gson.fromJson(obj.toString(), MyBookingCarActivity.OrderVehicle.class);
								// 更新UI
								if (ov != null) {
									// Car buttons appear only when the user's current order is for
									// this vehicle; a different order leaves the order button
									// visible.
									if (ov.vid.compareTo(poi.getId()) == 0) {
										btnOrder.setVisibility(View.GONE);
										btnStart.setVisibility(View.VISIBLE);
										btnPause.setVisibility(View.VISIBLE);
										btnStop.setVisibility(View.VISIBLE);
									} else {
										btnOrder.setVisibility(View.VISIBLE);
										btnStart.setVisibility(View.GONE);
										btnPause.setVisibility(View.GONE);
										btnStop.setVisibility(View.GONE);
									}
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			client.execute();
		} else {
			contentView = LayoutInflater.from(mContext).inflate(R.layout.charging_maintance_list_view_item, null);
			((TextView) contentView.findViewById(R.id.service_name)).setText(poi.getName());
			((TextView) contentView.findViewById(R.id.service_distance)).setText(poi.getDistance() + "Km");
			((TextView) contentView.findViewById(R.id.service_address)).setText(poi.getAddress());
			((TextView) contentView.findViewById(R.id.service_time)).setText(poi.getServicetime());
			((TextView) contentView.findViewById(R.id.service_call_num)).setText(poi.getTelephone());
			ImageView icon = (ImageView) contentView.findViewById(R.id.car_icon);
			
			//加载网络图片
			AsyncBitmapLoader.getMe().loadBitmap(icon, poi.getThumbimageurl());
			icon.setImageBitmap(this.icon.getBitmap());
			
			if (poi.getType() == Page.CHARGING_POINT) {
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent();

						it.setClass(mContext, MyChargingPointActivity.class);
						it.putExtra("page", mCurrentPage);
						it.putExtra("poi", poi);

						((MainActivity) mContext).startActivityForAnima(it);
					}
				});
			}
		}
		if (contentView != null) {
			// The fourth argument makes the popup focusable; together with the background drawable
			// and the interceptor returning false, a touch outside closes it.
			final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			popupWindow.setTouchable(true);
			popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
					// 这里如果返回true的话，touch事件将被拦截
					// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				}
			});

			popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_zhezhao));
			// Centred over the map view regardless of where the marker is.
			popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
		}

	}
	
	
	// 发送命令操作
	private void SendCommand(int cmdid, Poi poi) {
		if (NetWorkHelper.isNetworkAvailable(mContext) == false) {
			Toast.makeText(mContext, "没有检测到网络~", Toast.LENGTH_SHORT).show();
			return;
		}

		String api_method = "";
		if (cmdid == 1) {
			api_method = "ZuYongKaiChe";
		} else if (cmdid == 2) {
			api_method = "ZanTingSuoChe";
		} else if (cmdid == 3) {
			api_method = "HuanCheSuoChe";
		}
		String apiURL = "http://api.vehicle-service.example/api/com.dormezo.app/VehicleController.ashx";
		String urlparam = "?method=" + api_method;
		urlparam += "&cmd=" + cmdid;
		urlparam += "&id=" + poi.getId();
		urlparam += "&EquipmentID=" + NetConst.IMEI;

		CommandTask commandTask = new CommandTask();
		// The task is started before the dialog is shown; onPostExecute runs later on the main
		// thread, so its dismiss always comes after this show.
		commandTask.execute(apiURL + urlparam, "" + cmdid);

		exec_dialog.setMessage("操作处理中,请稍后...");
		exec_dialog.setCanceledOnTouchOutside(false);
		exec_dialog.show();
	}

	/**
	 * doInBackground performs the GET and stores cmd_id; onPostExecute parses the body on the main
	 * thread, and AsyncTask makes the field written in the background visible there.
	 */
	private class CommandTask extends AsyncTask<Object, Object, Object> {

		private String cmd_id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object retstr) {
			super.onPostExecute(retstr);
			exec_dialog.dismiss();

			try {
				JSONObject jsonObject = new JSONObject(retstr.toString());
				// Code "0" means success, and the toast depends on cmd_id; any other code shows
				// the server's Message.
				if (jsonObject.getString("Code").equals("0") == true) {
					String data = jsonObject.getString("Data");
					if(cmd_id.compareTo("1")==0){
						Toast.makeText(mContext, "开车启动操作成功", Toast.LENGTH_SHORT).show();
					}else if(cmd_id.compareTo("2")==0){
						Toast.makeText(mContext, "暂停锁车操作成功", Toast.LENGTH_SHORT).show();
					}else if(cmd_id.compareTo("3")==0){
						Toast.makeText(mContext, "还车锁车操作成功", Toast.LENGTH_SHORT).show();
					}
				} else {
					String message = jsonObject.getString("Message");
					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				String message = "操作失败,请重试";
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Object... params) {
			String apiURL = params[0].toString();

			HttpGet httpRequest = new HttpGet(apiURL);
			cmd_id = params[1].toString();
			String strResult = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// Only a 200 response returns a body; other status codes and any exception return
				// "".
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					strResult = EntityUtils.toString(httpResponse.getEntity());

				}
			} catch (Exception e) {

			}
			return strResult;
		}
	}

	/**
	 * Hides every direct child of the map view that is a ZoomControls or an ImageView.
	 */
	private void hideZoomButton() {
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls || child instanceof ImageView) {
				child.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only while the fragment is in front; the inner if is the outer if's whole body. If a
	 * new location request started, nothing else happens here, because the fix will trigger it
	 * again through handler.
	 */
	public void centerCurrentLocation() {
		if(isfront)
		if (!startRequestLocation()) {
			animateMap(LocationCenter.latitude, LocationCenter.longitude);
			// A null stored address means the last lookup failed or never ran, so the lookup is
			// repeated; otherwise the cached address goes straight to the parent.
			if (SPF.getCurrentAddress() == null) {
				getAddressFromLatLng();
			} else {
				if(home!=null)
				home.setLoacationAddress(SPF.getCurrentAddress());
			}
		}

	}


	/**
	 * Leaving search mode drops the centre marker, zeroes every timestamp and empties the current
	 * list (home's list), so the new GPS position replaces the searched state.
	 */
	private void getAddressFromLatLng() {
		if (mStopLocation) {
			mStopLocation = false;
			LocationCenterMarker = null;
			NearVehiclelastupdatatime = 0;
			NearPielastupdatatime = 0;
			NearPitlastupdatatime = 0;
			currentPois.clear();
		}

		Map<String, String> params = new HashMap<String, String>();

		params.put("Latitude", LocationCenter.latitude + "");
		params.put("Longitude", LocationCenter.longitude + "");

		// The server turns LocationCenter's coordinates into an address, which parseResult stores.
		AsyncHttpClient client = new AsyncHttpClient("GetLocationByGPS", new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
				parseResult(result);
			}
		});
		client.execute(params);

	}

	/**
	 * On success the address is stored and shown by the parent; any other state or a parse error
	 * stores null so a later centerCurrentLocation retries. A null result leaves the stored
	 * address unchanged.
	 */
	protected void parseResult(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					String s = result.getJSONObject("content").getJSONObject("locationinfo").getString("address");
					SPF.setCurrentAddress(s);
					
					home.setLoacationAddress(SPF.getCurrentAddress());
				} else {
					SPF.setCurrentAddress(null);
				}
			} catch (JSONException e) {
				SPF.setCurrentAddress(null);
				e.printStackTrace();
			}

		}

	}

	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Ld.d(TAG, action);
			// After a return or a booking, the parent is told which one happened (true for
			// booking), and nearby cars are reloaded whatever page is showing.
			if (BroadCast_Action_RETURN_CAR_SUCCESS.equals(action)
					||BROADCAST_ACTION_ORDERCAR_SUCC.equals(action)) {
				home.setReturnMode(BROADCAST_ACTION_ORDERCAR_SUCC.equals(action));
				updateFlag_nearPit = 1;
				DoGet(url_NearVehicle, Page.NEAR_CAR, "vehicleinfo", fresh_car_dialog);
			}else if(HomeFragment.Broadcast_Refresh_Near_Car.equals(action) && updateFlag_nearCar !=1){
				if (mCurrentPage == Page.NEAR_CAR) {
					DoGet(url_NearVehicle, Page.NEAR_CAR, "vehicleinfo", fresh_car_dialog);
				}else if (mCurrentPage == Page.CHARGING_POINT) {
					DoGet(url_ChargingPoints, Page.CHARGING_POINT, "getnearchargingpoints", fresh_car_dialog);
				}
			}
			
		}

	}

	/**
	 * Switches to search mode: the address becomes the centre and its name is shown. Timestamps
	 * are zeroed and the current list is emptied so that onResume's search branch loads fresh
	 * points around it.
	 */
	public void setSearchResultPositon(Address ad) {
		mStopLocation = true;
		LocationCenter = new LatLng(ad.Lat, ad.Lng);
		home.setLoacationAddress(ad.name);

		NearVehiclelastupdatatime = 0;
		NearPielastupdatatime = 0;
		NearPitlastupdatatime = 0;
		currentPois.clear();
		
		// The inner if is the outer if's only body; the list is refreshed only when the parent
		// shows the same page as a list.
		if(home.mShowType == ShowType.LIST && home.mPage == mCurrentPage )
			if (ListFragment.adapter != null) {
				ListFragment.adapter.notifyDataSetChanged();
			}
		
	}
	

	public MapView getmMapView() {
		return mMapView;
	}
	
	/**
	 * Restores fields saved in a Bundle. Missing update flags become -1, missing timestamps 0, and
	 * missing centre coordinates (-1, -1).
	 */
	private void loadSave(Bundle out) {
		this.mCurrentPage = (Page) out.getSerializable("page");
		if(mCurrentPage!=null)
			setCurrentPois();
		locationFlag = out.getInt("locationFlag",locationFlag);
		updateFlag_nearCar = out.getInt("updateFlag_nearCar", -1);
		updateFlag_nearPie = out.getInt("updateFlag_nearPie", -1);
		updateFlag_nearPit = out.getInt("updateFlag_nearPit", -1);
		NearVehiclelastupdatatime = out.getLong("NearVehiclelastupdatatime", 0);
		NearPielastupdatatime = out.getLong("NearPielastupdatatime", 0);
		NearPitlastupdatatime = out.getLong("NearPitlastupdatatime", 0);
		lastlocationtime = out.getLong("lastlocationtime", 0);
		// The statement after this if is empty, so rememberLocation is restored only when the
		// saved latitude minus 1 is at least 0.000001. For example, a latitude of 39.9 gives 38.9
		// and is restored, while the default -1 gives -2 and is not.
		if(out.getDouble("rememberLocation.lat", -1)-1 < 0.000001);
		else
		 rememberLocation = new LatLng(out.getDouble("rememberLocation.lat", -1),out.getDouble("rememberLocation.lng", -1));
		 
		 LocationCenter = new LatLng(out.getDouble("LocationCenter.lat", -1),out.getDouble("LocationCenter.lng", -1));
		 callbackcount = out.getInt("callbackcount", callbackcount);
		 isfront = out.getBoolean("isfront", isfront);
		 mStopLocation = out.getBoolean("mStopLocation", mStopLocation);		
		
	}
}
