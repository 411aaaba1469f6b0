/*
 * Renders balance-ledger rows from a list of Bill: type label, time, signed change amount, current
 * balance, payment channel and optional remark. It mirrors the bill list adapter but reads the
 * amount and balance fields instead of the coin fields. It decodes codes with its own getType and
 * getOperatorWay tables. getItemView inflates a Holder or recycles one, then binds the bill at the
 * given position.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.entity.Bill;
import com.dormezo.app.utils.StringUtils;

import java.util.List;

public class AdapterForFinancialist extends BaseListAdapter<Bill> {
	private LayoutInflater inflater;
	private List<Bill> bills;
	private Bill bill;
	public AdapterForFinancialist(Context context, List<Bill> values) {
		super(context, values);
	}
	
	/**
	 * Codes map as 1 top-up, 2 spending, 3 platform increase, 4 platform decrease; any other
	 * integer, e.g. 5, becomes "other". Null or non-numeric codes make parseInt throw.
	 */
	private String getType(String type) {
		String s = "";
		switch (Integer.parseInt(type)) {
		case 1:
			s = "充值";
			break;
		case 2:
			s = "消费";
			break;
		case 3:
			s = "平台增加";
			break;
		case 4:
			s = "平台减少";
			break;
		default:
			s = "其他";
			break;
		}
		return s;
	}

	/**
	 * Codes 1 and 2 are two named payment services, 3 is the platform, and anything else is
	 * "other". The same parseInt precondition applies.
	 */
	private String getOperatorWay(String type) {
		String s = "";
		switch (Integer.parseInt(type)) {
		case 1:
			s = "支付宝";
			break;
		case 2:
			s = "微信支付";
			break;
		case 3:
			s = "平台";
			break;
		default:
			s = "其他";
			break;
		}
		return s;
	}

	class Holder{
		TextView title;
		TextView time;
		TextView changemoney;
		TextView operator_way;
		TextView remark;
		TextView tv_money;
	}
	@Override
	protected View getItemView(View v, int position) {
		Holder holder;
		if (v == null) {
			holder = new Holder();
			v = mInflater.inflate(R.layout.financial_list_item_layout, null);
			holder.title = (TextView) v.findViewById(R.id.financial_title);
			holder.time = (TextView) v.findViewById(R.id.financial_time);
			holder.changemoney = (TextView)v.findViewById(R.id.financial_changemoney);
			// The channel label goes into the view with id financial_reflect_way, so any layout
			// change must keep that id.
			holder.operator_way = (TextView) v.findViewById(R.id.financial_reflect_way);
			holder.remark = (TextView) v.findViewById(R.id.financial_remark);
			holder.tv_money = (TextView)v.findViewById(R.id.tv_money);
			v.setTag(holder);
		}else {
			holder = (Holder) v.getTag();
		}
		
		bill = mValues.get(position);

		holder.title.setText(getType(bill.getChangestype()));
		holder.time.setText(bill.getChangestime());
		holder.changemoney.setText(bill.getChangesamount());
		holder.tv_money.setText(bill.getCurrentbalance());
		// A positive change such as "50" is red, while zero or a debit such as "-12" takes
		// header_bg. parseDouble throws on null or non-numeric amounts.
		if((Double.parseDouble(bill.getChangesamount())) > 0){
			holder.changemoney.setTextColor(Color.RED);
		}else {
			holder.changemoney.setTextColor(mContext.getResources().getColor(R.color.header_bg));
		}
		
		holder.operator_way.setText(getOperatorWay(bill.getOperatorway()));
		// Both branches set visibility so that a recycled row never keeps a prior remark.
		if(!StringUtils.isNullOrEmpty(bill.getRemark())){
			holder.remark.setVisibility(View.VISIBLE);
			holder.remark.setText("备注："+bill.getRemark());
		}else {
			holder.remark.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	

}
