/*
 * Shows the live status of the user's current rented vehicle and sends remote commands to it.
 * onCreate uses an OrderVehicle passed as the "ov" extra, or else requests one at once. After
 * that, a background thread posts a message every five seconds while the activity is in front, and
 * the main-thread handler calls getData, which parses the reply into ov and fills the views
 * through setViewdata or resetViewData. Button clicks post unlock, lock, door, return or
 * navigation requests with AsyncHttpClient and react to a "state" of success, faild or login. A
 * login state opens LoginActivity with a per-action request code, and onActivityResult repeats
 * that action when the login screen returns 834.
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
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.view.CircleProgress;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingCarActivity extends BaseActivity {

	private TextView iv_unlock;
	private TextView iv_findcar;
	private TextView iv_lock;
	private TextView iv_fault_report;
	private TextView iv_return;
	
	private TextView iv_trace;
	private TextView max_trace;
	private TextView call;
	private TextView gotothisplace;
	private TextView cur_distance;
	private TextView tv_wait_time;
	private TextView tv_speed;//时速
	private TextView vehicl_nav;
	
	private TextView state;
	
	private ImageView iv_speed;
	
	private CircleProgress iv_power;
	private TextView tv_address;//车辆地址
	private RelativeLayout address_line;
	
	/**
	 * Endpoint names handed to AsyncHttpClient as its first argument; each command method posts to
	 * exactly one of them.
	 */
	private static final String Get_User_Order_url = "GetUserOrderVehicle";

	private static final String lock_url = "CloseVehicle";
	private static final String unlock_url = "StartVehicle";
	private static final String find_car_url = "LookingVehicle";
	private static final String return_car_url = "ReturnVehicle";
	private static final String door_url="VehicleDoor";
	
	private AssetManager assetManager;
	private Intent intent;
	private ProgressDialog dialog;
	/**
	 * Each request code marks which action onActivityResult should retry after a relogin; the
	 * status poll uses the literal 837 instead of a constant.
	 */
	public static final int RequestCode_lock_Relogin = 1300;
	public static final int RequestCode_unlock_Relogin = 1299;
	public static final int RequestCode_Find_Relogin = 1301;
	public static final int RequestCode_Return_Relogin =1302;
	public static final int RequestCode_DoorOpen_Relogin = 1305;
	public static final int RequestCode_DoorClose_Relogin = 1306;
	private RelativeLayout root;
	/**
	 * Set only by parseAddressResult; gotoRoutePlan passes it as "Destination", so it is null
	 * until an address reply has arrived.
	 */
	private String address=null;
	private Gson gson = new Gson();
	/**
	 * True while a status request is in flight, so a poll tick that arrives before the previous
	 * reply is dropped rather than stacked.
	 */
	private boolean getdataflag=false;
	/**
	 * Goes down by one on each successful poll and is tested by parseResult when a reply is null,
	 * to decide whether to show the network error.
	 */
	private int failedcount=0;
	/**
	 * Written on the main thread by onResume and onPause and read by the polling thread; while
	 * false the thread keeps sleeping but sends no messages.
	 */
	private boolean isfront=false;
	/**
	 * Latest vehicle snapshot; onClick refuses the return, trace, navigation and route actions
	 * while it is null.
	 */
	private OrderVehicle ov=null;
	/**
	 * True only when no "ov" extra was given; it makes the first getData show the progress dialog
	 * and its callback dismiss it once.
	 */
	private boolean isfirsttime=false;
	/**
	 * "-" means no number is known yet; the call button stays unclickable and the dial branch is
	 * skipped until setViewdata stores another value.
	 */
	private String servicePhoneNum = "-";
	/**
	 * Sent after a successful return so other components listening for this action can react.
	 */
	public static final String BroadCast_Action_RETURN_CAR_SUCCESS = "com.asiasofti.banma.returncarsuccess";
	/**
	 * Polls every 5000 ms. An interrupt during sleep ends the loop through the break; an interrupt
	 * between sleeps sets the flag, so the next sleep throws at once and also ends it. The thread
	 * sends a message instead of calling getData itself because getData touches views and the
	 * dialog, which must run on the main thread.
	 */
	Thread sheduleThread = new Thread(){
		public void run() {
			while(true){
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				if(isfront){
					hanler.sendEmptyMessage(0);
				}
			};
		};
	};
	//用来获取状态
	Handler hanler = new Handler(){
		public void handleMessage(Message msg) {
			getData();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView, because initView calls resetViewData, which reads a speed
		// image through assetManager.
		assetManager = getAssets();
		initView();
		setListeners();
		// The first tick arrives only after five seconds, so the explicit message below is what
		// gives an immediate fetch when no snapshot was passed in.
		sheduleThread.start();
		option = new BitmapFactory.Options();
		ov = (OrderVehicle) getIntent().getSerializableExtra("ov");
		if(ov!=null){
			setViewdata(ov);
		}else{
			isfirsttime=true;
			hanler.sendEmptyMessage(0);
		}
		// These options apply only to the speed images decoded in setViewdata; resetViewData
		// decodes its image without them.
		option.inPreferredConfig = Bitmap.Config.ARGB_4444;
	}

	private void initView() {
		setView(R.layout.activity_my_booking_car,1);
		iv_speed = (ImageView) findViewById(R.id.iv_speed);
		iv_unlock = (TextView) findViewById(R.id.booking_unlocking);
		iv_findcar = (TextView) findViewById(R.id.booking_findindcar);
		iv_lock = (TextView) findViewById(R.id.booking_locking);
		iv_fault_report = (TextView) findViewById(R.id.booking_report_fault);
		iv_return = (TextView) findViewById(R.id.booking_return_car);
		iv_trace = (TextView) findViewById(R.id.vehicle_trace_car);
		max_trace= (TextView) findViewById(R.id.tv_max_trace);
		tv_speed= (TextView) findViewById(R.id.tv_speed);
		cur_distance= (TextView) findViewById(R.id.tv_cur_distance);
		tv_wait_time= (TextView) findViewById(R.id.tv_wait_time);
		state= (TextView) findViewById(R.id.state);
		call= (TextView) findViewById(R.id.booking_call_service);
		// The call button starts as "-" and disabled until setViewdata receives a service number.
		call.setText(servicePhoneNum);
		call.setClickable(false);
		tv_address=(TextView) findViewById(R.id.address);
		address_line=(RelativeLayout) findViewById(R.id.address_line);
		address_line.setVisibility(View.GONE);
		gotothisplace=(TextView) findViewById(R.id.gotothisplace);
		
		iv_power = (CircleProgress) findViewById(R.id.iv_power);

		// One dialog is shared by every command and the first fetch; each request callback
		// dismisses it.
		dialog = new ProgressDialog(mContext);
		dialog.setCanceledOnTouchOutside(false);
		root = (RelativeLayout) findViewById(R.id.booking_root);
		vehicl_nav= (TextView) findViewById(R.id.vehicl_nav);
		// Shows placeholder values before any vehicle data exists.
		resetViewData();
		setHeaderBar("车辆信息");
	}

	private void setListeners() {
		iv_unlock.setOnClickListener(this);
		iv_findcar.setOnClickListener(this);
		iv_lock.setOnClickListener(this);
		iv_fault_report.setOnClickListener(this);
		iv_return.setOnClickListener(this);
		iv_trace.setOnClickListener(this);
		call.setOnClickListener(this);
		gotothisplace.setOnClickListener(this);
		vehicl_nav.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// These four actions read fields of ov; unlock, lock, door and call actions can run
		// without it.
		if (ov == null && (v.getId() == R.id.booking_return_car || v.getId() == R.id.vehicle_trace_car
				|| v.getId() == R.id.vehicl_nav || v.getId() == R.id.gotothisplace)) {
			toast("未获取到车辆信息");
			return;
		}
		switch (v.getId()) {
		case R.id.gotothisplace:
			gotoRoutePlan();
			break;
		case R.id.booking_unlocking:
			unlockCar();
			break;
		// The button with id booking_findindcar sends the door-open command and
		// booking_report_fault sends door-close, as the switch shows.
		case R.id.booking_findindcar:
			//开车门
			DoorOpen();
			break;
		case R.id.booking_report_fault:
			//关车门
			DoorClose();
			break;
		case R.id.booking_locking:
			lockCar();
			break;
		case R.id.booking_return_car:// 还车的时候需要评论
			// Rent type "1" returns the car at once; any other type first asks for confirmation
			// naming the rent unit, e.g. "3" gives 周 in the message.
			if("1".compareTo(ov.renttype)==0){
				returnCar();
			}else{
				// Stays 分钟 when renttype matches none of "2" to "5".
				String rent_unit="分钟";
				if("1".compareTo(ov.renttype)==0){
					rent_unit="分钟";
				}else if("2".compareTo(ov.renttype)==0){
					rent_unit="天";
				}else if("3".compareTo(ov.renttype)==0){
					rent_unit="周";
				}else if("4".compareTo(ov.renttype)==0){
					rent_unit="月";
				}else if("5".compareTo(ov.renttype)==0){
					rent_unit="年";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("此订单为按"+rent_unit+"租用,是否确认要进行还车操作");
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnCar();
					}
				});
				builder.create().show();
			}
			break;
		case R.id.vehicl_nav:
			nav();
			break;
		case R.id.vehicle_trace_car:
			// The trace screen receives the vehicle and order ids from the current snapshot.
			Intent it = new Intent(mContext,VehicleTraceActivity.class);
			it.putExtra("vehicleId", ov.vid);
			it.putExtra("orderId", ov.orderid);
			startActivityForAnima(it);
			break;
		case R.id.booking_call_service:
			// Dialing is possible only after a real service number replaced the "-" placeholder.
			if(!servicePhoneNum.equals("-")){
				Intent dial = new Intent(Intent.ACTION_DIAL); 
				dial.setData(Uri.parse("tel:" + servicePhoneNum));
				dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForAnima(dial);
			}
			break;
		default:
			break;
		}
	}

	//获取百度和高德经纬度
	private void nav(){
		// The start point comes from coordinates stored in SPF and the end point from ov. Both are
		// treated as Baidu coordinates and converted for the Gaode app. Double.parseDouble inside
		// translatePoint throws on a non-numeric string before the chooser dialog appears.
		final String startLatitude=SPF.getLatitude();
		final String startLongitude=SPF.getLongitude();
		final String endLatitude=ov.latitude;
		final String endLongitude=ov.longitude;
		final String startLatitude_gaode=translatePoint(startLatitude, startLongitude).getLatitude()+"";
		final String startLongitude_gaode=translatePoint(startLatitude, startLongitude).getLongitude()+"";
		final String endLatitude_gaode=translatePoint(endLatitude, endLongitude).getLatitude()+"";
		final String endLongitude_gaode=translatePoint(endLatitude, endLongitude).getLongitude()+"";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(getApplicationContext(), R.layout.dialog_openmap_choose, null);
		TextView tv_baidumap = (TextView) view.findViewById(R.id.tv_baidumap);
		TextView tv_gaodemap= (TextView) view.findViewById(R.id.tv_gaode_map);
		tv_baidumap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The Baidu map intent uses the unconverted coordinates; Intent.getIntent parses
                // this intent: URI form into an Intent.
                String navUri_baidu = "intent://map/direction?origin=latlng:"+startLatitude+","+startLongitude+"|name:我的位置&destination=|latlng:"+endLatitude+","+endLongitude+""
                		+ "&mode=driving?ion=北京&src=示例出行公司|示例出行#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
		try {
			intent = Intent.getIntent(navUri_baidu);
			} catch (URISyntaxException e) {
            e.printStackTrace();
			}
		// When the map app is missing, the app-market page for its package opens instead.
		if (isAvilible(MyBookingCarActivity.this, "com.baidu.BaiduMap")) {//传入指定应用包名  

		startActivity(intent); //启动百度地图  

		} else {//未安装  

		//市场接收地址  
		Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");  

		//创建Intent意图  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);  

		//执行意图进入应用市场  
		startActivity(intent);  

		}  
			
			}
		});
		
		tv_gaodemap.setOnClickListener(new View.OnClickListener() {
			private Intent intent_gaode;
			@Override
			public void onClick(View v) {
				// The Gaode URI uses the GCJ-02 coordinates computed above.
				String navUri_gaode="androidamap://route?sourceApplication=示例出行&slat="+startLatitude_gaode+""
						+ "&slon="+startLongitude_gaode+"&sname=我的位置&dlat="+endLatitude_gaode+""
						+ "&dlon="+endLongitude_gaode+"&dname=终点&dev=0&m=0&t=2";
				try {
					intent_gaode = Intent.getIntent(navUri_gaode);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				if (isAvilible(MyBookingCarActivity.this, "com.autonavi.minimap")) {//传入指定应用包名  

					startActivity(intent_gaode); //启动高德地图  

					} else {//未安装  

					//市场接收地址  
					Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");  

					//创建Intent意图  
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);  

					//执行意图进入应用市场  
					startActivity(intent);  

					}  
				
				}
		});
        builder.setView(view);
        builder.show(); 
	}
	
	//用于判断手机是否安装指定软件的方法
	private boolean isAvilible(Context context, String packageName) {  
		//获取packagemanager  
		final PackageManager packageManager = context.getPackageManager();  
		//获取所有已安装程序的包信息  
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);  
		//用于存储所有已安装程序的包名  
		List<String> packageNames = new ArrayList<String>();  

		//从pinfo中将包名字逐一取出，压入pName list中  
		if(packageInfos !=null){  
		for(int i = 0; i < packageInfos.size(); i++){  
		String packName = packageInfos.get(i).packageName;  
		packageNames.add(packName);  
		}  
		}  
		//判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE  
		return packageNames.contains(packageName);  
		}  
	
	
	/**
	 * Parses both strings as doubles, creates a new LocationClient on each call, and asks it to
	 * convert with type "bd09ll2gcj", turning a Baidu coordinate into the GCJ-02 one used by
	 * Gaode.
	 */
	public BDLocation translatePoint(String Lat,String Long) {
		LocationClient client = new LocationClient(mContext);
		BDLocation location = new BDLocation();
		//原始是百度坐标类型
		location.setLatitude(Double.parseDouble(Lat));
		location.setLongitude(Double.parseDouble(Long));
		//转换为火星坐标类型（高德地图使用）
		location = client.getBDLocationInCoorType(location, "bd09ll2gcj");
		return location;
	}
	
	
	
	/**
	 * Opens RoutePlanActivity with the vehicle's coordinates; the destination name may be null if
	 * no address reply was received.
	 */
	public void gotoRoutePlan() {
		Intent it = new Intent();
		it.putExtra("end_longitude", ov.longitude);
		it.putExtra("end_latitude", ov.latitude);
		it.putExtra("Destination", address);
		it.setClass(mContext, RoutePlanActivity.class);
		startActivity(it);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void lockCar() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
		dialog.setMessage("正在发送锁车指令，请稍后...");
		dialog.show();
		new AsyncHttpClient(lock_url, new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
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
							startActivityForResultAndAnima(it,RequestCode_lock_Relogin);
						}
					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}
				}else{
					toast("网络数据异常");
				}

			}
		}).execute();

	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void DoorOpen() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// "OPR" is what distinguishes the two door commands on the same endpoint: 1 here, 2 in
		// DoorClose.
		params.put("OPR", "1");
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
							startActivityForResultAndAnima(it,RequestCode_DoorOpen_Relogin);
						}
					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}
				}else{
					toast("网络数据异常");
				}

			}
		}).execute(params);

	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void DoorClose() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("OPR", "2");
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
							startActivityForResultAndAnima(it,RequestCode_DoorClose_Relogin);
						}
					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}
				}else{
					toast("网络数据异常");
				}

			}
			
		}).execute(params);
	}

	// 还车的时候需要评论
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void returnCar() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}

		dialog.setMessage("正在发送还车指令，请稍后...");
		dialog.show();
		new AsyncHttpClient(return_car_url, new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
				dialog.dismiss();
				if (result != null) {
					try {
						String state = result.getString("state");
						if ("success".equals(state)) {
							toast("还车成功，谢谢使用");
							
							sendBroadcast(new Intent(BroadCast_Action_RETURN_CAR_SUCCESS));
							sheduleThread.interrupt();//线程执行中断
							
							resetViewData();
							JSONObject content = result.getJSONObject("content");
							JSONObject orderinfo = content.getJSONObject("orderinfo");
							showCommentsDialog(orderinfo);
						} else if ("faild".equals(state)) {
							toast(result.getString("message"));
						} else if ("login".equals(state)) {
							toast("您的账号已在其他终端登陆，请重新登陆");
							Intent it = new Intent(mContext, LoginActivity.class);
							startActivityForResultAndAnima(it,RequestCode_Return_Relogin);
						}
					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}

				}else{
					toast("网络数据异常");
				}

			}
		}).execute();

	}	
	
	/**
	 * Needs vehicleid, settlementmoney, mileage and minutes; with 12, 30 and 25 it reads
	 * "行驶12公里，历时25分钟，共花费30元" (mileage, minutes, money). Both buttons finish the activity. A
	 * missing field only prints the exception, so no dialog appears and the activity stays open.
	 */
	protected void showCommentsDialog(JSONObject content) {
		try {
			final String vid = content.getString("vehicleid");
			String costMoney = content.getString("settlementmoney");
			String mileage = content.getString("mileage");
			String Minutes = content.getString("minutes");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("您本次用车行驶"+mileage+"公里，历时"+Minutes+"分钟，共花费"+costMoney+"元");
			
			builder.setNegativeButton("放弃评论", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyBookingCarActivity.this.finish();
				}
			}).setPositiveButton("立即评论", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent it = new Intent(mContext,CarCommentActivity.class);
					it.putExtra("vid", vid);
					startActivityForAnima(it);
					MyBookingCarActivity.this.finish();
				}
			});
			builder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 呼叫车辆
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void FindCar() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
		dialog.setMessage("正在呼叫车辆，请稍后...");
		dialog.show();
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
							startActivityForResultAndAnima(it,RequestCode_Find_Relogin);
						}
					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}

				}else{
					toast("网络数据异常");
				}

			}
		}).execute();
	}

	// 开锁
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void unlockCar() {
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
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
							Intent it = new Intent(mContext, LoginActivity.class);
							startActivityForResultAndAnima(it,RequestCode_unlock_Relogin);
						}

					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}

				}else{
					toast("网络数据异常");
				}

			}
		}).execute();

	}

	/**
	 * Decode options for the speed images, configured in onCreate.
	 */
	private BitmapFactory.Options option;

	private void getData(){
		// Runs on every poll tick, so while offline the toast repeats every five seconds and no
		// request is sent.
		if(!NetWorkHelper.isNetworkAvailable(mContext)){
			toast("没有检测到网络");
			return;
		}
		// The flag is cleared only in the callback, so one outstanding request blocks all later
		// ticks until it answers.
		if(getdataflag)return;
		getdataflag=true;
		if(isfirsttime)dialog.show();
		new AsyncHttpClient(Get_User_Order_url, new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
				// Cleared in the callback so the first-fetch dialog is dismissed exactly once.
				if(isfirsttime){
					isfirsttime=false;
					dialog.dismiss();
				}
				getdataflag=false;
				parseResult(result);
			}
		}).execute();
	}
	
	/**
	 * On success it reads content.ordervehicle into ov with Gson and defaults a null renttype to
	 * "1" and a null rentduration to "0". On faild it shows the message, finishes and stops
	 * polling. On login it opens LoginActivity with request code 837.
	 */
	protected void parseResult(JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					JSONObject obj = result.getJSONObject("content").getJSONObject("ordervehicle");
					ov = gson.fromJson(obj.toString(), OrderVehicle.class);
					if(ov!=null){
						if(ov.renttype==null)ov.renttype="1";
						if(ov.rentduration==null)ov.rentduration="0";
						setViewdata(ov);
					}else{
						resetViewData();
					}
					failedcount--;
				} else if ("faild".equals(state)) {
					toast(result.getString("message"));
					MyBookingCarActivity.this.finish();
					resetViewData();
					sheduleThread.interrupt();
				} else if ("login".equals(state)) {
					toast("您的账号已在其他终端登陆，请重新登陆");
					Intent it = new Intent(mContext, LoginActivity.class);
					startActivityForResultAndAnima(it,837);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toast("解析数据异常");
				resetViewData();
			}
		}else{
			// A fresh activity starts at 0, so the first null reply shows the error. Successes
			// push the count down: after one success it is -1 and a null reply is silent; after
			// exactly three it is -3, so the next null reply shows the error and sets the count
			// back to 0.
			if(failedcount>=0||failedcount==-3){
				failedcount=0;
				toast("网络数据异常");
				resetViewData();
			}
		}
	}
	
	/**
	 * Shows placeholder values and the first speed image, speed/1.png, and hides the address line.
	 */
	private void resetViewData(){
		state.setText("未连接");
		tv_speed.setText("0.00");
		max_trace.setText("0.00Km");
		cur_distance.setText("0.00Km");
		tv_wait_time.setText("0分钟");
		iv_power.setPower("0");
		address_line.setVisibility(View.GONE);
		try (InputStream speed = assetManager.open("speed/1.png")) {
			iv_speed.setImageBitmap(BitmapFactory.decodeStream(speed));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills every view from the snapshot. currentspeed and expecthighestspeed must parse as
	 * numbers, or parseDouble throws.
	 */
	private void setViewdata(OrderVehicle ov) {
		state.setText("已连接-"+ov.name+"-"+ov.model);
		tv_speed.setText(ov.currentspeed);
		max_trace.setText(ov.range+"Km");
		cur_distance.setText(ov.mileage+"Km");
		tv_wait_time.setText(ov.minutes+"分钟");
		iv_power.setPower(ov.electricity);
		// Updates the call button only when the number changes; the first value other than "-"
		// makes it clickable.
		if(!servicePhoneNum.equals(ov.hotservices)){
			servicePhoneNum = ov.hotservices;
			call.setText(ov.hotservices);
			call.setClickable(true);
		}
		// tv_speed was already set above, so an empty speed is shown as empty text but counts as 0
		// for the image index.
		if(ov.currentspeed.length()==0)ov.currentspeed="0";
		// 速度表盘图片共61张，按当前速度与最高速度之比选取
		int index = (int) (Double.parseDouble(ov.currentspeed)/Double.parseDouble(ov.expecthighestspeed)*61);
		if(index<1){
			index=1;
		}else if(index>61){
			index=61;
		}
		try (InputStream speed = assetManager.open("speed/"+index+".png")) {
				iv_speed.setImageBitmap(BitmapFactory.decodeStream(speed,null,option));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The address line is only ever shown here; an empty address leaves it as it was, and only
		// resetViewData hides it.
		if(ov.address!=null&&ov.address.length()>0){
			tv_address.setText("车辆地址："+ov.address);
			address_line.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gson fills these fields by matching JSON keys to field names, all as strings. Being
	 * Serializable lets a caller pass it as the "ov" extra.
	 */
	public class OrderVehicle  implements  Serializable{
		private static final long serialVersionUID = -2323574525620470074L;
		String address;
		String currentspeed;
		String vid;
		String electricity;
		String expecthighestspeed;
		String orderid;
		String kmprice;
		String latitude;
		String longitude;
		String mileage;
		String expectrange;
		String name;
		String  minutes;
		String  minutesprice;
		String renttype;
		String rentduration;
		String model;
		String range;
		String hotservices;
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		if(req == 837&&res==834){
			getData();
		}else if(req == RequestCode_Find_Relogin&&res==834){
			FindCar();
		}else if(req == RequestCode_lock_Relogin&&res==834){
			lockCar();
		}else if(req == RequestCode_Return_Relogin&&res==834){
			returnCar();
		}else if(req == RequestCode_unlock_Relogin&&res==834){
			unlockCar();
		}else if(req == RequestCode_DoorOpen_Relogin&&res==834){
			DoorOpen();
		}else if(req == RequestCode_DoorClose_Relogin&&res==834){
			DoorClose();
		}
	}
	@Override
	protected void onResume() {
		// Lets the poller send requests again once the screen is visible.
		isfront=true;
		super.onResume();
	}
	@Override
	protected void onPause() {
		isfront=false;
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Ends the polling thread so it stops posting to the handler after the activity is gone.
		sheduleThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Asks the server to turn the car's coordinates into an address. parseAddressResult stores it in
	 * address and shows it.
	 */
	private void getAddressFromLatLng(OrderVehicle ov){
		Map<String,String> params = new HashMap<>();
		// The coordinates are sent as the strings held by ov, without conversion.
		params.put("Latitude", ov.latitude);
		params.put("Longitude", ov.longitude);
		new AsyncHttpClient("GetLocationByGPS",new AsyncHttpClient.PostRunnable() {
			@Override
			public void run(JSONObject result) {
				parseAddressResult(result);
			}
		}).execute(params);
	}
	/**
	 * Acts only on a success state, storing the address and showing the address line; other states
	 * and parse errors leave address and the views unchanged.
	 */
	protected void parseAddressResult(final JSONObject result) {
		if (result != null) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {
					JSONObject content = result.getJSONObject("content");
					JSONObject  locationinfo = content.getJSONObject("locationinfo");
					address=locationinfo.getString("address");
					tv_address.setText("车辆地址："+address);
					address_line.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
