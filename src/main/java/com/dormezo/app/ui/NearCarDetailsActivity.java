/*
 * Shows a rentable vehicle's details and books it. The vehicle ID from the "poi" extra is sent to
 * the detail request, and parseDetailInfo fills in missing prices before setViewData shows images,
 * figures and three web pages. The user picks a rent type and then a duration, and each choice
 * updates the price labels from the vehicle's prices. makeOrder checks the choice and asks for
 * confirmation, and OrderIt posts the booking. If the user has to log in first, onActivityResult
 * resumes the matching step.
 */
package com.dormezo.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.AdapterForDetailsPicPager;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.entity.Vehicle;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NearCarDetailsActivity extends BaseActivity {
    /**
     * Sent after a booking succeeds, so other screens that listen for it can react.
     */
    public static final String BROADCAST_ACTION_ORDERCAR_SUCC = "com.asiasofti.banma.order_car_succ";
    private Poi poi;
    private Vehicle vehicle;
    private TextView tv_detail_price;
    private TextView tv_distance;
    private TextView tv_max_trace, tv_power, tv_address,bt_order;
    private ViewPager pager;
    private WebView wv_detail_info, wv_price_info, wv_knows_info;
    private LinearLayout RL_container;
    private String detail_url = "GetVehicleInfoByID";
    private String makeorder = "UserOrderVehicle";
    private Gson gson = new Gson();
    private ProgressDialog dialog;
    private WebViewClient client = new WebViewClient();
    /**
     * renttype runs 1 to 5 (minute, day, week, month, year), and renttime 0 means no duration has
     * been chosen yet.
     */
    private int renttype,renttime;
    private RelativeLayout btn_renttype_select,btn_renttime_select;
    private TextView tv_renttype,tv_renttime,tv_price,tv_price_lable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	initViews();
	setListeners();
	// poi must be set before getData, which reads its ID to build the request.
	poi = (Poi) getIntent().getSerializableExtra("poi");
	getData();
    }

    private void setListeners() {
	bt_order.setOnClickListener(this);
	tv_distance.setOnClickListener(this);
	btn_renttype_select.setOnClickListener(this);
	btn_renttime_select.setOnClickListener(this);
    }

    private void initViews() {
	setView(R.layout.near_car_detail_layout, 3);
	// Replaced by the server's copy once the detail request succeeds.
	vehicle = (Vehicle) getIntent().getSerializableExtra("obj");
	setHeaderBar("智慧能源");
	pager = (ViewPager) findViewById(R.id.detail_pic_pager);
	RL_container = (LinearLayout) findViewById(R.id.car_detail_container);
	RL_container.setVisibility(View.GONE);
	showRetryView(false);
	tv_detail_price = (TextView) findViewById(R.id.detail_price);
	tv_distance = (TextView) findViewById(R.id.detail_distance);
	tv_max_trace = (TextView) findViewById(R.id.detail_max_trace);
	tv_power = (TextView) findViewById(R.id.detail_power_available);
	tv_address = (TextView) findViewById(R.id.detail_address);
	wv_detail_info = (WebView) findViewById(R.id.detail_info);
	wv_price_info = (WebView) findViewById(R.id.detail_price_info);
	wv_knows_info = (WebView) findViewById(R.id.detail_knows_info);
	bt_order = (TextView)findViewById(R.id.detail_make_oder);
	renttype = 1;
	btn_renttype_select = (RelativeLayout)findViewById(R.id.btn_renttype_select);
	tv_renttype = (TextView)findViewById(R.id.tv_renttype);
	renttime = 0;
	btn_renttime_select = (RelativeLayout)findViewById(R.id.btn_renttime_select);
	btn_renttime_select.setVisibility(View.GONE);
	tv_renttime = (TextView)findViewById(R.id.tv_renttime);
	tv_price_lable = (TextView)findViewById(R.id.tv_price_lable);
	tv_price = (TextView)findViewById(R.id.tv_price);
	wv_detail_info.setWebViewClient(client);
	wv_price_info.setWebViewClient(client);
	wv_knows_info.setWebViewClient(client);
	dialog = new ProgressDialog(mContext);
	dialog.setCanceledOnTouchOutside(false);
	showRetryView(false);
    }

    private void getData() {
	dialog.show();
	Map<String, String> params = new HashMap<String, String>();
	params.put("VehicleID", poi.getId());
	params.put("Longitude", SPF.getLongitude());
	params.put("Latitude", SPF.getLatitude());
	new AsyncHttpClient(detail_url, new AsyncHttpClient.PostRunnable() {
	    @Override
	    public void run(JSONObject result) {
		dialog.dismiss();
		parseDetailInfo(result);
	    }
	}).execute(params);
    }

    private void parseDetailInfo(JSONObject result) {
	if (result != null) {
	    try {
		JSONObject jo;
		String state = result.getString("state");
		if ("success".equals(state)) {
		    jo = result.getJSONObject("content");
		    jo = jo.getJSONObject("vehicleinfo");
		    vehicle = gson.fromJson(jo.toString(), Vehicle.class);
		    // Missing prices default to "1"
		    if(vehicle.getMinutesprice()==null||vehicle.getMinutesprice().length()==0){
			vehicle.setMinutesprice("1");
		    }
		    if(vehicle.getDaysprice()==null||vehicle.getDaysprice().length()==0){
			vehicle.setDaysprice("1");
		    }
		    if(vehicle.getWeeksprice()==null||vehicle.getWeeksprice().length()==0){
			vehicle.setWeeksprice("1");
		    }
		    if(vehicle.getMonthsprice()==null||vehicle.getMonthsprice().length()==0){
			vehicle.setMonthsprice("1");
		    }
		    if(vehicle.getYearsprice()==null||vehicle.getYearsprice().length()==0){
			vehicle.setYearsprice("1");
		    }
		    setViewData();
		} else if ("faild".equals(state)) {
		    toast("" + result.getString("message"));
		    showErrMsg();
		}
	    } catch (Exception e) {
		e.printStackTrace();
		toast("" + e.getMessage());
		showErrMsg();
	    }
	} else {
	    showErrMsg();
	}
    }

    private void setViewData() {
	if (vehicle != null) {
	    RL_container.setVisibility(View.VISIBLE);
	    showRetryView(false);
	    // One image URL per pager page; for "a;b;c" there are 3 pages with an offscreen limit of
	    // 2, so every page is kept loaded.
	    String[] url = vehicle.getDetailsimg().split(";");
	    if (url.length > 1) {
		pager.setOffscreenPageLimit(url.length - 1);
	    }
	    pager.setAdapter(new AdapterForDetailsPicPager(this, url));
	    tv_detail_price.setText(vehicle.getMinutesprice() + "元/分钟");
	    tv_distance.setText(vehicle.getDistance() + "Km");
	    tv_max_trace.setText(vehicle.getRange() + "Km");
	    tv_power.setText(vehicle.getElectricity());
	    tv_address.setText(vehicle.getAddress());
	    tv_price_lable.setText("每分钟计费标准:"+vehicle.getMinutesprice()+"元");
	    wv_detail_info.loadUrl(vehicle.getVehicleremark());
	    wv_price_info.loadUrl(vehicle.getPricesystem());
	    wv_knows_info.loadUrl(vehicle.getTransportinformation());
	    
	} else {
	    showErrMsg();
	}
    }

    /**
     * Hides the details and offers the retry button, which calls getData again.
     */
    private void showErrMsg() {
	RL_container.setVisibility(View.GONE);
	showRetryView(true);
    }

    @Override
    protected void onRefreshButtonClick() {
	getData();
    }

    @Override
    public void onClick(View v) {
	super.onClick(v);
	switch (v.getId()) {
	case R.id.detail_distance:
	    gotoRoutePlan();
	    break;
	case R.id.btn_renttype_select:
		selectRentType();
		break;
	case R.id.btn_renttime_select:
		selectRentTime();
		break;
	case R.id.detail_make_oder:
		// A login started here returns with request 833, and onActivityResult then runs makeOrder
		// again.
		if(SPF.isLogin()){
			makeOrder();
		}else{
			toast("您还未登陆，请先登录");
			Intent it = new Intent(mContext, LoginActivity.class);
			startActivityForResultAndAnima(it, 833);
		}
		break;
	default:
	    break;
	}
    }
    /**
     * The tapped index maps to renttype = index + 1; for example index 2 gives type 3 and the
     * weekly price. Choosing a type resets renttime and clears the total, so a duration picked for
     * the old type cannot carry over.
     */
    private void selectRentType(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle("选择一个租用类别");
    	final String[] list = {"按分钟租用", "按天租用","按周租用", "按月租用", "按年租用"};
    	final int[] list_value = {1,2,3,4,5};
    	final String[] list_unit = {"分钟", "天","周", "月", "年"};
    	builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String result = list[which];
				renttype = list_value[which];
				tv_renttype.setText(result);
				tv_renttime.setText("请选择"+result+"时长");
				renttime = 0;
				btn_renttime_select.setVisibility(View.VISIBLE);
				// Per-minute rental needs no duration choice
				if(renttype==1){
					btn_renttime_select.setVisibility(View.GONE);
				}
				String unit_price = "0.00";
				if(renttype==1){
					unit_price =  vehicle.getMinutesprice();
				}else if(renttype==2){
					unit_price = vehicle.getDaysprice();
				}else if(renttype==3){
					unit_price = vehicle.getWeeksprice();
				}else if(renttype==4){
					unit_price = vehicle.getMonthsprice();
				}else if(renttype==5){
					unit_price = vehicle.getYearsprice();
				}
				double price =  Double.parseDouble(unit_price);
				tv_price_lable.setText("每"+list_unit[which]+"计费标准:"+String.format("%.2f", price)+"元");
				
				tv_price.setText("");
			}
		});
    	builder.show();
    }
    /**
     * Duration choices depend on the type: 10 for minutes, 30 for days, 10 for weeks, 12 for
     * months and 10 for years. The total is the unit price times the chosen count, so a day price
     * of "25" with 3 days shows 75.00.
     */
    private void selectRentTime(){    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle("选择一个租用时长");
    	String[] list = {"1", "2","3", "4", "5", "6", "7","8", "9", "10"};
    	final String[] list_unit = {"分", "天","周", "月", "年"};
    	String unit_price="0.00";
    	if(renttype==1){
    		unit_price = vehicle.getMinutesprice();
    	}else if(renttype==2){
    		list = new String[30];
    		for(int i=0;i<30;i++){
    			list[i] = "" + (i+1);
    		}
    		unit_price = vehicle.getDaysprice();
    	}else if(renttype==3){
    		list = new String[10];
    		for(int i=0;i<10;i++){
    			list[i] = "" + (i+1);
    		}
    		unit_price = vehicle.getWeeksprice();
    	}else if(renttype==4){
    		list = new String[12];
    		for(int i=0;i<12;i++){
    			list[i] = "" + (i+1);
    		}
    		unit_price = vehicle.getMonthsprice();
    	}else if(renttype==5){
    		list = new String[10];
    		for(int i=0;i<10;i++){
    			list[i] = "" + (i+1);
    		}
    		unit_price = vehicle.getYearsprice();
    	}
    	// Final copies so the anonymous listener can capture the chosen price and list.
    	final String unit_price2 = unit_price;
    	final String[] list2 = list;
    	builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String result = list2[which];
				renttime = Integer.parseInt(result);
				// list_unit is indexed by renttype - 1, so it follows the same order as the types.
				tv_renttime.setText("选择的租用时长为："+result+list_unit[renttype-1]);
				double price = Double.parseDouble(unit_price2)*renttime;
				tv_price.setText("共需"+String.format("%.2f", price)+"元");
			}
		});
    	builder.show();
    }
    public void gotoRoutePlan() {
	Intent it = new Intent();
	it.putExtra("end_longitude", poi.getLongitude());
	it.putExtra("end_latitude", poi.getLatitude());
	it.putExtra("Destination", poi.getAddress());
	it.setClass(mContext, RoutePlanActivity.class);
	startActivity(it);
    }

    private void makeOrder() {
    	// Per-minute rental needs no duration, so only the other types are blocked while renttime
    	// is 0.
    	if(renttype!=1&&renttime==0){
    		toast("您还未选择约车租用时长，请先选择租用时长后再进行约车");
    	}else{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setMessage("您即将预约此电动车，预约成功后，请尽快前去取车！")
	    	.setNegativeButton("取消", null)
	    	.setPositiveButton("立即预约", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			OrderIt();
	    		}
	    	});
	    	builder.create().show();
    	}
    }

    /**
     * Sends the vehicle ID from the detail reply together with the chosen type and duration; it is
     * reached only after confirmation or after a login for request 837.
     */
    private void OrderIt() {
	if (!NetWorkHelper.isNetworkAvailable(mContext)) {
	    toast("没有检测到网络");
	} else {
	    dialog.setMessage("正在预约，请稍后");
	    dialog.show();
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("VehicleID", vehicle.getId());
	    params.put("renttype", ""+renttype);
	    params.put("renttime", ""+renttime);
	    new AsyncHttpClient(makeorder, new AsyncHttpClient.PostRunnable() {
		@Override
		public void run(JSONObject result) {
		    dialog.dismiss();
		    parseOrder(result);
		}
	    }).execute(params);

	}

    }

    private void parseOrder(JSONObject result) {
	if (result != null) {
	    try {
		String state = result.getString("state");
		// The message is read before the state is checked, so a reply without it goes to the
		// parse-error toast even when the state is "success".
		String message = result.getString("message");
		if ("success".equals(state)) {
		    toast(message);
		    // On success, listeners are told, the booking list opens and this screen closes.
		    sendBroadcast(new Intent(BROADCAST_ACTION_ORDERCAR_SUCC));
		    Intent it = new Intent(mContext, MyBookingCarActivity.class);
		    startActivityForAnima(it);
		    finish();
		} else if ("faild".equals(state)) {
		    toast(message);
		} else if ("login".equals(state)) {
		    toast("您的账号已在其他终端登陆，请重新登陆");
		    Intent it = new Intent(mContext, LoginActivity.class);
		    // Request 837 makes onActivityResult call OrderIt directly, so the booking resumes
		    // without asking for confirmation again.
		    startActivityForResultAndAnima(it, 837);
		}
	    } catch (JSONException e) {
		toast("解析数据异常");
		e.printStackTrace();
	    }
	} else {
	    toast("网络数据异常,请稍后重试");
	}
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
	// Resume the pending order step after a successful login
	if (req == 837 && res == 834) {
	    OrderIt();
	} else if (req == 833 && res == 834) {
	    makeOrder();
	}
    }
}
