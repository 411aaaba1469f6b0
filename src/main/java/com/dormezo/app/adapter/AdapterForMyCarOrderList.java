/*
 * Lists the user's car orders with order number, state label, mileage, minutes, amount paid and
 * payment state. getItemView recycles rows through a Holder cached in the view tag. It turns the
 * order-state string into one of three labels and the pay-state code into a label through
 * getState. It also appends Chinese unit suffixes to the numeric fields.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.entity.UserCarOrder;

import java.util.List;

public class AdapterForMyCarOrderList extends BaseListAdapter<UserCarOrder> {

	public AdapterForMyCarOrderList(Context context,
			List<UserCarOrder> values) {
		super(context, values);
	}
	Holder holder = null;
	UserCarOrder order;
	
	class Holder {
		TextView tv_mycaroder_num;
		TextView tv_order_state;
		TextView tv_mileage;
		TextView tv_minutes;
		TextView tv_money;
		TextView tv_pay_state;
		
	}

	@Override
	protected View getItemView(View v, int position) {
		if (v == null) {
			holder = new Holder();
			v = mInflater.inflate(R.layout.mycar_order_list_item_layout, null);
			holder.tv_mycaroder_num = (TextView) v.findViewById(R.id.tv_mycaroder_num);
			holder.tv_order_state = (TextView) v.findViewById(R.id.tv_order_state);
			holder.tv_mileage = (TextView) v.findViewById(R.id.tv_mileage);
			holder.tv_minutes = (TextView) v.findViewById(R.id.tv_minutes);
			holder.tv_money = (TextView) v.findViewById(R.id.tv_money);
			holder.tv_pay_state = (TextView) v.findViewById(R.id.tv_pay_state);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		order = getItem(position);
		holder.tv_mycaroder_num.setText(order.getOrdernum());
		String orderState;
		// Only "0" and "1" are checked, so any other value, e.g. "2" or an empty string, is shown
		// as completed. equals is called on the state itself, so a null state throws.
		if(order.getOrderstate().equals("0")) {
			orderState="订单失败";
		}else if(order.getOrderstate().equals("1")) {
			orderState="订单进行中";
		}else {
			orderState="订单已完成";
		}
		holder.tv_order_state.setText(orderState);
		// Values are concatenated with unit suffixes (km, minutes, yuan) and are not reformatted,
		// e.g. 12.5 becomes "12.5公里".
		holder.tv_mileage.setText(order.getMileage() + "公里");
		holder.tv_minutes.setText(order.getMinutes() + "分钟");
		holder.tv_money.setText(order.getPaymoney() + "元");
		holder.tv_pay_state.setText(getState(order.getPaystate()));
		
		return v;
	}

	/**
	 * The label starts as "unknown", so codes outside 0–2, e.g. "5", keep it. Non-numeric text
	 * throws from parseInt before the switch is reached.
	 */
	private CharSequence getState(String paystate) {
		String s = "未知";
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
		}
		return s;
	}
	
	
}
