/*
 * Shows the details of one rental order that arrives in the launching Intent as the serializable
 * extra "order", while the int extra "type" chooses between showing commission rows and the
 * vehicle name row. onCreate fills empty rent type and rent duration with defaults, then calls
 * initViews and setData in that order, since setData writes into the views that initViews finds.
 * Numeric status strings are turned into labels by small parse-and-switch helpers. The vehicle
 * trace link opens VehicleTraceActivity with the order's vehicle id and order id.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.UserCarOrder;
import com.dormezo.app.utils.StringUtils;

public class OrderInfoActivity extends BaseActivity {

	private TextView tv_ordernum;
	private TextView tv_startaddress;
	private TextView tv_endaddress;
	private TextView tv_carname;
	private TextView tv_distance;
	private TextView tv_time;
	private TextView tv_kmprice;
	private TextView tv_minuteprice;
	private TextView tv_totalmoney;
	private TextView tv_privilege;
	private TextView tv_paymoney;
	private TextView tv_paystate;
	private TextView tv_paytime;
	private TextView tv_starttime;
	private TextView tv_finishtime;

	private TextView tv_raiseratio;
	private TextView tv_raisemoney;
	private TextView tv_orderstate;
	private TextView tv_payremark;
	private TextView tv_orderremark;
	private TextView info_rent_type;
	private TextView info_rent_time;

	private RelativeLayout raise_line;
	private RelativeLayout pay_Remark_line;
	private RelativeLayout car_name_line;
	private UserCarOrder order;

	private TextView tv_VehicleTrace;

	// 1 时显示奖励信息，否则显示车辆名称
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_order_info, 1);
		setHeaderBar("订单详情");

		// With no "type" extra this is -1, which takes the else branch in setData, so the vehicle
		// name row is shown.
		type = getIntent().getIntExtra("type", -1);
		// The caller must supply the "order" extra; the lines below call its getters straight
		// away.
		order = (UserCarOrder) getIntent().getSerializableExtra("order");
		// Defaults go in before initViews and setData because getRentType and getRentUnit call
		// Integer.parseInt on these values; for example an empty rent type becomes "1", which
		// hides the duration row and labels the rental by minute.
		if (order.getRenttype() == null || order.getRenttype().length() == 0) {
			order.setRenttype("1");
		}
		if (order.getRentduration() == null
				|| order.getRentduration().length() == 0) {
			order.setRentduration("0");
		}

		initViews();
		setData();
	}

	private void initViews() {
		tv_ordernum = (TextView) findViewById(R.id.info_ordernum);
		tv_startaddress = (TextView) findViewById(R.id.info_start_address);
		tv_endaddress = (TextView) findViewById(R.id.info_end_address);
		tv_carname = (TextView) findViewById(R.id.info_carname);
		tv_distance = (TextView) findViewById(R.id.info_distance);
		tv_time = (TextView) findViewById(R.id.info_time);
		tv_kmprice = (TextView) findViewById(R.id.info_Km_price);
		tv_minuteprice = (TextView) findViewById(R.id.info_minute_price);
		tv_totalmoney = (TextView) findViewById(R.id.info_total_money);
		tv_privilege = (TextView) findViewById(R.id.info_privilege);
		tv_paymoney = (TextView) findViewById(R.id.info_pay_money);
		tv_paystate = (TextView) findViewById(R.id.info_pay_state);
		tv_paytime = (TextView) findViewById(R.id.info_pay_time);
		tv_starttime = (TextView) findViewById(R.id.info_start_time);
		tv_finishtime = (TextView) findViewById(R.id.info_finish_time);

		tv_raiseratio = (TextView) findViewById(R.id.info_raise_ratio);
		tv_raisemoney = (TextView) findViewById(R.id.info_raise_money);
		tv_orderstate = (TextView) findViewById(R.id.info_order_state);
		tv_payremark = (TextView) findViewById(R.id.info_pay_remark);
		tv_orderremark = (TextView) findViewById(R.id.info_order_remark);
		info_rent_type = (TextView) findViewById(R.id.info_rent_type);
		info_rent_time = (TextView) findViewById(R.id.info_rent_time);
		// Per-minute rentals hide the duration row, so the duration text set in setData only shows
		// for rent types 2 to 5 or unknown codes.
		if("1".equals(order.getRenttype())){
			info_rent_time.setVisibility(View.GONE);
		}

		raise_line = (RelativeLayout) findViewById(R.id.raise_line);
		pay_Remark_line = (RelativeLayout) findViewById(R.id.info_payremark_line);
		car_name_line = (RelativeLayout) findViewById(R.id.info_carname_line);

		tv_VehicleTrace = (TextView) findViewById(R.id.vehicle_trace);
		// The listener reads order when it is clicked, so it sends the vehicle id and order id of
		// the order that onCreate loaded.
		tv_VehicleTrace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, VehicleTraceActivity.class);
				it.putExtra("vehicleId", order.getVehicleid());
				it.putExtra("orderId", order.getId());
				startActivityForAnima(it);
			}
		});

	}

	private void setData() {
		// Appending "" turns any value into a String for setText.
		tv_ordernum.setText(order.getOrdernum() + "");

		// Empty mileage and minutes show as 0 followed by the unit, so these rows are never blank.
		tv_distance.setText(
				(StringUtils.isNullOrEmpty(order.getMileage()) ? 0
						: order.getMileage()) + "公里");
		tv_time.setText((StringUtils.isNullOrEmpty(order.getMinutes()) ? 0
				: order.getMinutes()) + "分钟");
		tv_kmprice.setText(order.getKmprice() + "元/公里");
		tv_minuteprice.setText(order.getMinutesprice() + "元/分钟");
		tv_totalmoney
				.setText(StringUtils.isNullOrEmpty(order.getSettlementmoney()) ? "0"
						: order.getSettlementmoney());
		tv_privilege.setText(order.getUserprivilegeratio() + "%");
		tv_paymoney
				.setText((StringUtils.isNullOrEmpty(order.getPaymoney()) ? 0
						: order.getPaymoney()) + "元");
		tv_paystate.setText(getPayState(order.getPaystate()));
		// The pay remark row is hidden unless the pay state is exactly "1", and the pay time is
		// only filled in for that case.
		if (!"1".equals(order.getPaystate())) {
			pay_Remark_line.setVisibility(View.GONE);
		} else {
			tv_paytime.setText(order.getPaytime() + "");
		}

		tv_starttime.setText(order.getStarttime() + "");
		tv_finishtime.setText(order.getFinishedtime() + "");

		// Only type 1 shows the commission ratio and amount; any other value, including the
		// default -1, shows the vehicle name row instead.
		if (type == 1) {
			double ratio = 0;
			try {
				// A ratio that cannot be parsed leaves 0, so the row shows 0.0%; a stored "0.5" is
				// shown as "50.0%".
				ratio = Double.parseDouble(order.getRaisecommissionratio());
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_raiseratio.setText(ratio * 100 + "%");
			tv_raisemoney
					.setText((StringUtils.isNullOrEmpty(order
							.getRaisecommissionmoney()) ? "0" : order
							.getRaisecommissionmoney()) + "斑马币");
			raise_line.setVisibility(View.VISIBLE);
			car_name_line.setVisibility(View.GONE);
		} else {
			car_name_line.setVisibility(View.VISIBLE);
			tv_carname.setText(order.getVehiclename() + "");
			raise_line.setVisibility(View.GONE);
		}

		tv_payremark.setText(order.getPayremark() + "");
		tv_orderremark.setText(order.getOrderremark() + "");
		tv_orderstate.setText(getOrderState(order.getOrderstate()));

		info_rent_type.setText(getRentType(order.getRenttype()));
		info_rent_time.setText(order.getRentduration()+getRentUnit(order.getRenttype()));

	}

	/**
	 * 功能描述：取得订单状态 参数描述：@param orderstate 0失败 1进行中 2完成
	 * 
	 * @return
	 */
	private CharSequence getOrderState(String orderstate) {
		String s = null;
		// The value must be a numeric string, because Integer.parseInt throws otherwise; numbers
		// other than 0, 1 and 2 give the unknown label.
		int st = Integer.parseInt(orderstate);
		switch (st) {
		case 0:
			s = "订单失败";
			break;
		case 1:
			s = "订单进行中";
			break;
		case 2:
			s = "订单已完成";
			break;
		default:
			s = "未知";
			break;
		}
		return s;
	}

	/**
	 * 功能描述：取得支付状态 0未支付 1已支付 2支付失败
	 * 
	 * 参数描述：@param paystate
	 * 
	 * @return
	 */
	private CharSequence getPayState(String paystate) {
		String s = null;
		// Same mapping pattern as getOrderState: numbers 0 to 2 have labels, any other number
		// gives the unknown label, and non-numeric input throws.
		int st = Integer.parseInt(paystate);
		switch (st) {
		case 0:
			s = "未支付";
			break;
		case 1:
			s = "已支付";
			break;
		case 2:
			s = "支付失败";
			break;
		default:
			s = "未知";
			break;
		}
		return s;
	}

	// 获取租用类型 1按分钟租用 2按天租用 3按周租用 4按月租用 5按年租用，其他按分钟租用
	private CharSequence getRentType(String type) {
		String s = null;
		// Codes outside 1 to 5 fall back to the per-minute label, the same one that onCreate's
		// default "1" produces.
		int st = Integer.parseInt(type);
		switch (st) {
		case 1:
			s = "按分钟租用";
			break;
		case 2:
			s = "按天租用";
			break;
		case 3:
			s = "按周租用";
			break;
		case 4:
			s = "按月租用";
			break;
		case 5:
			s = "按年租用";
			break;
		default:
			s = "按分钟租用";
			break;
		}
		return s;
	}
	
	/**
	 * Gives the unit appended to the rent duration in step with getRentType, so duration "2" with
	 * type "3" shows as "2周".
	 */
	private CharSequence getRentUnit(String type) {
		String s = null;
		int st = Integer.parseInt(type);
		switch (st) {
		case 1:
			s = "分钟";
			break;
		case 2:
			s = "天";
			break;
		case 3:
			s = "周";
			break;
		case 4:
			s = "月";
			break;
		case 5:
			s = "年";
			break;
		default:
			s = "分钟";
			break;
		}
		return s;
	}
}
