/*
 * Shows one charging point and sends commands for it. onCreate reads a Poi extra and, when one is
 * present, getData posts its id. parseResult then fills the views through setViewdata or clears
 * them through resetViewData. Each command handler follows one path: check the network, show the
 * shared progress dialog, post to a named endpoint through AsyncHttpClient, then branch on the
 * reply's state of success, faild or login. A login reply opens LoginActivity with a request code,
 * and onActivityResult replays the matching action when it returns result 834. The poi and
 * chargingPoint fields, written by parseResult, feed the navigation, route and charging calls.
 */
package com.dormezo.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.ChargingPoint;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.view.CircleProgress;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mContext, setView, setHeaderBar, toast and the animated start helpers are inherited from
 * BaseActivity, and every click registered in setListeners arrives in onClick.
 */
public class MyChargingPointActivity extends BaseActivity{
	private TextView tv_startcharge, tv_endcharge;
	private ImageView iv_speed;
	private TextView iv_trace, max_trace, tv_speed, cur_distance, tv_wait_time;
	private TextView state, call;
	private RelativeLayout address_line;
	private TextView gotothisplace,vehicl_nav;
	private CircleProgress iv_power;
	private AssetManager assetManager;
	private BitmapFactory.Options option;
	private ProgressDialog dialog;
	private RelativeLayout root;
	private String address = null;
	private Gson gson = new Gson();
	private Poi poi;
	/**
	 * Set while a GetChargingPointByID request is in flight, so getData sends nothing new until
	 * the callback clears it.
	 */
	private boolean getdataflag = false;
	/**
	 * Lowered by one on each successful detail reply and reset to 0 when a null reply shows its
	 * toast. parseResult uses it to decide whether a null reply is reported.
	 */
	private int failedcount = 0;
	/**
	 * Null until the first successful detail reply. startCharge and endCharge refuse to send
	 * without it because its id is their only parameter.
	 */
	private ChargingPoint chargingPoint;
	
	/**
	 * Set true in onResume and false in onPause.
	 */
	private boolean isfront = false;
	/**
	 * True only for the load started in onCreate, so only that request shows the progress dialog
	 * and dismisses it.
	 */
	private boolean isfirsttime = false;
	/**
	 * The value "-" means there is no number yet. onClick will not dial while it holds that value.
	 */
	private String servicePhoneNum = "-";
	/**
	 * Request codes passed to LoginActivity. onActivityResult maps each one back to the action
	 * that got a login reply. startCharge, endCharge and getData use the literal codes 1303, 1304
	 * and 837 instead.
	 */
	public static final int RequestCode_unlock_Relogin = 1299;// 开锁时重新登录
	public static final int RequestCode_lock_Relogin = 1300;// 锁车时重新登录
	public static final int RequestCode_Find_Relogin = 1301;// 找车时重新登录
	public static final int RequestCode_Return_Relogin = 1302;// 还车时重新登录
	public static final int RequestCode_DoorOpen_Relogin = 1305;// 开门时重新登录
	public static final int RequestCode_DoorClose_Relogin = 1306;// 关门时重新登录

	/**
	 * Endpoint names given to AsyncHttpClient as its first argument. Only the charging point, door
	 * and charge names are reached through onClick or onCreate.
	 */
	private static final String Get_ChargingPointByID_URL = "GetChargingPointByID";// 充电桩详情
	private static final String Get_User_Order_url = "GetUserOrderVehicle";
	private static final String unlock_url = "StartVehicle";// 开锁
	private static final String lock_url = "CloseVehicle";// 锁车
	private static final String find_car_url = "LookingVehicle";// 找车
	private static final String return_car_url = "ReturnVehicle";// 还车
	private static final String door_url = "VehicleDoor";// 车门
	private static final String start_charge_url = "StartCharge";//开始充电
	private static final String end_charge_url = "EndCharge";//终止充电

	/**
	 * Sent by returnCar after a success reply, so other components can react to the return.
	 */
	public static final String BroadCast_Action_RETURN_CAR_SUCCESS = "com.asiasofti.banma.returncarsuccess";// 还车成功

	/**
	 * Holds the Intent parsed in the first map option's listener until startActivity uses it.
	 */
	private Intent intent;
	private TextView tv_address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assetManager = getAssets();
		initView();
		setListeners();
		
		option = new BitmapFactory.Options();
		// The extra must be a Poi. Without it no request is made, and the views keep the
		// placeholders written by initView.
		poi = (Poi) getIntent().getSerializableExtra("poi");
		if(poi!=null){
			isfirsttime = true;
			getData();
		}
		option.inPreferredConfig = Bitmap.Config.ARGB_4444; 
		
	}
	private void initView() {
		setView(R.layout.activity_my_chargingpoint, 1);
		iv_speed = (ImageView) findViewById(R.id.iv_speed);
		iv_trace = (TextView) findViewById(R.id.vehicle_trace_car);
		max_trace = (TextView) findViewById(R.id.tv_max_trace);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		cur_distance = (TextView) findViewById(R.id.tv_cur_distance);
		tv_wait_time = (TextView) findViewById(R.id.tv_wait_time);
		state = (TextView) findViewById(R.id.state);
		call = (TextView) findViewById(R.id.booking_call_service);
		call.setText(servicePhoneNum);
		call.setClickable(false);
		tv_address = (TextView) findViewById(R.id.address);
		address_line = (RelativeLayout) findViewById(R.id.address_line);
		address_line.setVisibility(View.GONE);
		gotothisplace = (TextView) findViewById(R.id.gotothisplace);
		iv_power = (CircleProgress) findViewById(R.id.iv_power);
		// One dialog is shared by every request. Each callback dismisses it, so overlapping
		// requests share a single show and dismiss.
		dialog = new ProgressDialog(mContext);
		dialog.setCanceledOnTouchOutside(false);
		root = (RelativeLayout) findViewById(R.id.booking_root);
		vehicl_nav = (TextView) findViewById(R.id.vehicl_nav);
		//充电
		tv_startcharge = (TextView) findViewById(R.id.tv_startcharge);
		tv_endcharge = (TextView) findViewById(R.id.tv_endcharge);
		// Must run after every view lookup above, since it writes into all of them and reads the
		// assetManager set in onCreate.
		resetViewData();
		setHeaderBar("充电桩信息");
	}
	private void setListeners() {
		iv_trace.setOnClickListener(this);
		call.setOnClickListener(this);
		gotothisplace.setOnClickListener(this);
		vehicl_nav.setOnClickListener(this);
		//开始终止 充电
		tv_startcharge.setOnClickListener(this);
		tv_endcharge.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.gotothisplace:
			gotoRoutePlan();
			break;
		case R.id.booking_unlocking:
			unlockCar();// 开锁
			break;
		case R.id.booking_findindcar:
			DoorOpen();// 开门
			break;
		case R.id.booking_report_fault:
			DoorClose();// 关门
			break;
		case R.id.booking_locking:
			lockCar();// 锁车
			break;
		case R.id.vehicl_nav:
			nav();
			break;
		case R.id.booking_call_service:
			// Dials only after setViewdata has replaced the "-" placeholder. ACTION_DIAL opens the
			// dialer with the number filled in and does not place the call.
			if (!servicePhoneNum.equals("-")) {
				Intent dial = new Intent(Intent.ACTION_DIAL);
				dial.setData(Uri.parse("tel:" + servicePhoneNum));
				dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForAnima(dial);
			}
			break;
			// 充电
			case R.id.tv_startcharge:
				startCharge();//开始充电
				break;
			case R.id.tv_endcharge:
				endCharge();//终止充电
				break;
		default:
			break;
		}
	}
	
	private void nav() {
		// The start point is the stored device position from SPF, and the end point is the poi
		// coordinates, which parseResult may have replaced. All four strings go through
		// Double.parseDouble in translatePoint, so a null or non-numeric value throws before the
		// dialog opens.
		String startLatitude = SPF.getLatitude();
		String startLongitude = SPF.getLongitude();
		String endLatitude = poi.getLatitude();
		String endLongitude = poi.getLongitude();

		// 转换成高德的坐标
		String startLatitude_gaode = translatePoint(startLatitude, startLongitude).getLatitude() + "";
		String startLongitude_gaode = translatePoint(startLatitude, startLongitude).getLongitude() + "";
		String endLatitude_gaode = translatePoint(endLatitude, endLongitude).getLatitude() + "";
		String endLongitude_gaode = translatePoint(endLatitude, endLongitude).getLongitude() + "";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(getApplicationContext(), R.layout.dialog_openmap_choose, null);
		TextView tv_baidumap = (TextView) view.findViewById(R.id.tv_baidumap);
		TextView tv_gaodemap = (TextView) view.findViewById(R.id.tv_gaode_map);
		// 百度地图
		tv_baidumap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String navUri_baidu = "intent://map/direction?origin=latlng:" + startLatitude + "," + startLongitude
						+ "|name:我的位置&destination=|latlng:" + endLatitude + "," + endLongitude
						+ "&mode=driving?ion=北京&src=示例公司|示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

				try {
					intent = Intent.getIntent(navUri_baidu);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// If the target package is not installed, the market page for that package opens
				// instead of the navigation intent.
				if (isAvilible(MyChargingPointActivity.this, "com.baidu.BaiduMap")) {// 百度地图
					startActivity(intent);
				} else {
					Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
		// 高德地图
		tv_gaodemap.setOnClickListener(new View.OnClickListener() {
			// The parsed route intent is kept on this listener, separate from the activity's
			// intent field.
			private Intent intent_gaode;

			@Override
			public void onClick(View v) {
				try {
					String navUri_gaode = "androidamap://route?sourceApplication=示例应用&slat=" + startLatitude_gaode + "&slon="
							+ startLongitude_gaode + "&sname=我的位置&dlat=" + endLatitude_gaode + "&dlon=" + endLongitude_gaode
							+ "&dname=终点&dev=0&m=0&t=2";
					intent_gaode = Intent.getIntent(navUri_gaode);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				if (isAvilible(MyChargingPointActivity.this, "com.autonavi.minimap")) {// 高德地图
					startActivity(intent_gaode);
				} else {
					Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
		builder.setView(view);
		builder.show();

	}

	/**
	 * 判断手机中是否安装有某个软件
	 */
	private boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		// 用于存储所有已安装程序的包名
		List<String> packageNames = new ArrayList<String>();
		// 将包名逐一取出，存入packageNames中
		if (packageInfos != null) {
			// Scans every installed package on each call, and each map option tap makes one call.
			// A null list leaves packageNames empty, so the result is false.
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
		return packageNames.contains(packageName);
	}

	/**
	 * 坐标转换 百度转换成高德
	 * 
	 * @param Lat
	 *            纬度
	 * @param Long
	 *            经度
	 */
	public BDLocation translatePoint(String Lat, String Long) {
		// A fresh LocationClient is built on each call only to reach getBDLocationInCoorType. The
		// input location carries just the parsed latitude and longitude.
		LocationClient native_location_client = new LocationClient(mContext);
		BDLocation location = new BDLocation();
		location.setLatitude(Double.parseDouble(Lat));
		location.setLongitude(Double.parseDouble(Long));
		// The coordinate-type string selects the conversion. The library's converted location is
		// returned to nav, which reads its latitude and longitude.
		BDLocation changePOINT = native_location_client.getBDLocationInCoorType(location, "bd09ll2gcj");
		return changePOINT;
	}

	public void gotoRoutePlan() {
		// poi must be non-null here, or reading its coordinates throws. Coordinates are passed as
		// the strings held on poi.
		Intent it = new Intent();
		it.putExtra("end_longitude", poi.getLongitude());
		it.putExtra("end_latitude", poi.getLatitude());
		// address is null until parseAddressResult has stored a lookup result.
		it.putExtra("Destination", address);
		it.setClass(mContext, RoutePlanActivity.class);
		startActivity(it);
	}
	/************************************** 客户操作车辆车锁 **************************************/
	/**
	 * 锁车
	 */
	private void lockCar() {
		// Sends the command with no parameters, unlike the door and charge calls, which pass a
		// map.
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			dialog.setMessage("正在发送锁车指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(lock_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					// Dismissed before any branch, so the dialog closes on null replies, parse
					// errors and unknown states alike. Any state other than success, faild or
					// login shows nothing.
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("锁车成功");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// onActivityResult calls lockCar again when this request code
								// comes back with result 834.
								startActivityForResultAndAnima(it, RequestCode_lock_Relogin);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute();
		}
	}
	
	/**
	 * 车门打开
	 */
	private void DoorOpen() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// OPR "1" asks door_url to open the door. DoorClose posts "2" to the same endpoint.
			params.put("OPR","1");
			dialog.setMessage("正在发送锁车指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(door_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("车辆开门成功");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// A successful re-login with this code makes onActivityResult call
								// DoorOpen again.
								startActivityForResultAndAnima(it, RequestCode_DoorOpen_Relogin);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute(params);
		}
	}
	
	/**
	 * 车门关闭
	 */
	private void DoorClose() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// OPR "2" selects the close operation on door_url.
			params.put("OPR","2");
			dialog.setMessage("正在发送锁车指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(door_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("车辆关门成功");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// Re-login under this code replays DoorClose from
								// onActivityResult.
								startActivityForResultAndAnima(it, RequestCode_DoorClose_Relogin);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute(params);
		}
	}
	
	/**
	 * 开始充电
	 */
	private void startCharge(){
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else if (chargingPoint == null) {
			toast("未获取到充电桩信息");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("ChargingPointID",chargingPoint.getId());
			dialog.setMessage("正在发送指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(start_charge_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("开始充电成功");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// The literal code 1303 is matched in onActivityResult to run
								// startCharge again.
								startActivityForResultAndAnima(it, 1303);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute(params);
		}
	}
	
	/**
	 * 终止充电
	 */
	private void endCharge(){
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else if (chargingPoint == null) {
			toast("未获取到充电桩信息");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// Uses the same ChargingPointID parameter as startCharge, so both need a prior
			// successful detail load.
			params.put("ChargingPointID",chargingPoint.getId());
			dialog.setMessage("正在发送指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(end_charge_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("终止充电成功");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// The literal code 1304 is matched in onActivityResult to run
								// endCharge again.
								startActivityForResultAndAnima(it, 1304);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute(params);
		}
	}
	
	/**
	 * 还车
	 */
	private void returnCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			dialog.setMessage("正在发送还车指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(
					return_car_url,
					new AsyncHttpClient.PostRunnable() {
						@Override
						public void run(JSONObject result) {
							dialog.dismiss();
							if (result != null) {
								try {
									String state = result.getString("state");
									if ("success".equals(state)) {
										toast("还车成功，谢谢使用");
										// 发送还车成功广播
										sendBroadcast(new Intent(
												BroadCast_Action_RETURN_CAR_SUCCESS));
										// The broadcast and the view reset happen before
										// content.orderinfo is read. If that read throws, the
										// parse-error toast shows even though the success reply
										// was already acted on.
										resetViewData();
										JSONObject content = result
												.getJSONObject("content");
										showCommentsDialog(content
												.getJSONObject("orderinfo"));
									} else if ("faild".equals(state)) {
										toast(result.getString("message"));
									} else if ("login".equals(state)) {
										toast("您的账号已在其他终端登陆，请重新登陆");
										Intent it = new Intent(mContext,
												LoginActivity.class);
										// onActivityResult replays returnCar for this code after a
										// successful login.
										startActivityForResultAndAnima(it,
												RequestCode_Return_Relogin);
									}
								} catch (JSONException e) {
									toast("解析数据异常");
									e.printStackTrace();
								}
							} else {
								toast("网络数据异常");
							}
						}
					}).execute();
		}
	}

	// 还车评论dialog
	protected void showCommentsDialog(JSONObject content) {
		try {
			// All four keys must be present. A missing key throws a JSONException, which is only
			// logged, so no summary dialog appears and the activity stays open.
			final String vid = content.getString("vehicleid");
			final String costMoney = content.getString("settlementmoney");
			String mileage = content.getString("mileage");
			String Minutes = content.getString("minutes");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("您本次用车行驶" + mileage + "公里，历时"
					+ Minutes + "分钟，共花费" + costMoney + "元");
			// Both buttons finish this activity. The positive one first opens CarCommentActivity
			// with the vehicle id.
			builder.setNegativeButton("放弃评论",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setPositiveButton("立即评论",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent it = new Intent(mContext,
									CarCommentActivity.class);
							it.putExtra("vid", vid);
							startActivityForAnima(it);
							finish();
						}
					});
			builder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 找车
	 */
	private void FindCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			dialog.setMessage("正在呼叫车辆，请稍后...");
			dialog.show();
			// Like lockCar, this posts with no parameters. A success reply only shows a toast.
			new AsyncHttpClient(find_car_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("呼叫成功，请留意附近斑马笛声");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext, LoginActivity.class);
								// Re-login under RequestCode_Find_Relogin replays FindCar from
								// onActivityResult.
								startActivityForResultAndAnima(it, RequestCode_Find_Relogin);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute();
		}
	}

	/**
	 * 开锁
	 */
	private void unlockCar() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			dialog.setMessage("正在发送开锁指令，请稍后...");
			dialog.show();
			new AsyncHttpClient(unlock_url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					dialog.dismiss();
					if (result != null) {
						try {
							String state = result.getString("state");
							if ("success".equals(state)) {
								toast("开锁成功，欢迎使用");
							} else if ("faild".equals(state)) {
								toast(result.getString("message"));
							} else if ("login".equals(state)) {
								toast("您的账号已在其他终端登陆，请重新登陆");
								Intent it = new Intent(mContext,LoginActivity.class);
								// Re-login under RequestCode_unlock_Relogin replays unlockCar from
								// onActivityResult.
								startActivityForResultAndAnima(it,RequestCode_unlock_Relogin);
							}
						} catch (JSONException e) {
							toast("解析数据异常");
							e.printStackTrace();
						}
					} else {
						toast("网络数据异常");
					}
				}
			}).execute();
		}
	}

	private void getData() {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
		} else {
			// A call made while a request is in flight does nothing, so repeated calls cannot
			// stack replies.
			if(getdataflag==false){
				getdataflag = true;
				if (isfirsttime) {
					dialog.show();// 第一次打开页面时有过度动画
				}
				Map<String, String> params = new HashMap<String, String>();
				// poi must be set, and its id is the only parameter. After the first success,
				// parseResult's poi supplies this id.
				params.put("ID", poi.getId());
				new AsyncHttpClient(Get_ChargingPointByID_URL,new AsyncHttpClient.PostRunnable() {
					@Override
					public void run(JSONObject result) {
						// The first-load dialog is dismissed before parsing, so it closes on
						// failure replies too.
						if (isfirsttime) {
							isfirsttime = false;
							dialog.dismiss();
						}
						// Cleared before parsing, so a later getData, such as the retry after
						// re-login, can send again.
						getdataflag = false;
						parseResult(result);
					}
				}).execute(params);
			}
		}
	}

	protected void parseResult(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					// Reads content.getchargingpointbyid and maps the same JSON into both
					// ChargingPoint and Poi. poi is replaced, so navigation and route planning
					// afterwards use whatever Gson maps from this object.
					JSONObject obj = result.getJSONObject("content").getJSONObject("getchargingpointbyid");
					chargingPoint = gson.fromJson(obj.toString(), ChargingPoint.class);
					poi = gson.fromJson(obj.toString(), Poi.class);
					if (chargingPoint != null) {
						setViewdata();
					}else{
						resetViewData();
					}
					// Starting from 0, two successes leave failedcount at -2, which changes how
					// the next null reply is handled below.
					failedcount--;
				} else if ("faild".equals(state)) {
					toast(result.getString("message"));
					// finish only schedules the activity's end, so resetViewData still runs and
					// clears the views.
					finish();
					resetViewData();
				} else if ("login".equals(state)) {
					toast("您的账号已在其他终端登陆，请重新登陆");
					Intent it = new Intent(mContext, LoginActivity.class);
					// Code 837 pairs with the onActivityResult branch that calls getData again
					// after login.
					startActivityForResultAndAnima(it, 837);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toast("解析数据异常");
				resetViewData();
			}
		} else {
			// With failedcount 0, a null reply shows the toast and resets the views. At -2, a null
			// reply is silent and the count stays -2. At exactly -3 the toast shows again and the
			// count returns to 0.
			if (failedcount >= 0 || failedcount == -3) {
				failedcount = 0;
				toast("网络数据异常");
				resetViewData();
			}
		}
	}

	private void resetViewData() {
		// Writes fixed placeholders into every field and hides the address row. Used for the
		// initial state, failures and a returned car.
		state.setText("未连接");
		tv_speed.setText("0.00");
		max_trace.setText("0.00Km");
		cur_distance.setText("0.00Km");
		tv_wait_time.setText("0分钟");
		iv_power.setPower("0");
		address_line.setVisibility(View.GONE);
		// try-with-resources closes the asset stream. An IOException is only logged, and the image
		// keeps its previous bitmap.
		try (InputStream speed = assetManager.open("speed/1.png")) {
			iv_speed.setImageBitmap(BitmapFactory.decodeStream(speed));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setViewdata() {
		state.setText("已连接-"+chargingPoint.getName());
		// The numeric fields are blanked rather than filled. Only the state text and the address
		// come from chargingPoint, and the service number is a fixed value.
		tv_speed.setText("");
		max_trace.setText("");
		cur_distance.setText("");
		tv_wait_time.setText("");
		iv_power.setPower("");
		// Replacing the "-" placeholder is what lets the call button dial.
		servicePhoneNum = "400-555-0100";
		call.setText(servicePhoneNum);
		// The address row is shown only for a non-empty address. Otherwise it keeps its current
		// visibility, which is GONE after resetViewData.
		if(chargingPoint.getAddress()!=null&&chargingPoint.getAddress().length()>0){
			tv_address.setText("充电桩地址："+chargingPoint.getAddress());
			address_line.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		// Only result code 834 triggers a retry. Each request code replays the action that needed
		// the re-login.
		if (req == 837 && res == 834) {
			getData();
		} else if (req == RequestCode_Find_Relogin && res == 834) {
			FindCar();
		} else if (req == RequestCode_lock_Relogin && res == 834) {
			lockCar();
		} else if (req == RequestCode_Return_Relogin && res == 834) {
			returnCar();
		} else if (req == RequestCode_unlock_Relogin && res == 834) {
			unlockCar();
		} else if (req == 1303 && res == 834) {
			startCharge();
		} else if (req == 1304 && res == 834) {
			endCharge();
		} else if (req == RequestCode_DoorOpen_Relogin && res == 834) {
			DoorOpen();
		} else if (req == RequestCode_DoorClose_Relogin && res == 834) {
			DoorClose();
		}
	}

	@Override
	protected void onResume() {
		isfront = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isfront = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void getAddressFromLatLng(Poi poi) {
		Map<String, String> params = new HashMap<String, String>();
		// Posts the poi coordinates to GetLocationByGPS, and parseAddressResult handles the reply.
		// poi must be non-null.
		params.put("Latitude", poi.getLatitude());// 纬度
		params.put("Longitude", poi.getLongitude());// 经度
		new AsyncHttpClient("GetLocationByGPS", new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
				parseAddressResult(result);
			}
		}).execute(params);
	}
	
	protected void parseAddressResult(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				// Only a success reply stores the address and shows the row. Other states and null
				// replies change nothing, and parse errors are only logged.
				if ("success".equals(state)) {
					address = result.getJSONObject("content").getJSONObject("locationinfo").getString("address");
					// The address stored here is what gotoRoutePlan later passes as Destination.
					tv_address.setText("充电桩地址："+address);
					address_line.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
