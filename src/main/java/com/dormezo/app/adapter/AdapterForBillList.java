/*
 * Renders each Bill from the inherited list as one row showing a type label, time, signed change
 * amount, current amount, payout-method label and optional remark. getItemView builds a Holder of
 * the row's TextViews or reuses one from a recycled row. It then turns numeric codes into Chinese
 * labels through getType and getReflectWay and colours the amount by its sign.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.entity.Bill;
import com.dormezo.app.utils.StringUtils;

import java.util.List;

public class AdapterForBillList extends BaseListAdapter<Bill> {
	private Bill bill;

	public AdapterForBillList(Context context, List<Bill> values) {
		super(context, values);
	}

	/**
	 * Maps a change-type code to its label: 1 income, 2 withdrawal, 3 platform increase, 4
	 * platform decrease, 5 spending. Any other number, e.g. "9", gives "other". The code must
	 * parse as an int, so null or text such as "a" throws instead of reaching default.
	 */
	private String getType(String type) {
		String s = "";
		switch (Integer.parseInt(type)) {
		case 1:
			s = "收入";
			break;
		case 2:
			s = "提现";
			break;
		case 3:
			s = "平台增加";
			break;
		case 4:
			s = "平台减少";
			break;
		case 5:
			s = "消费";
			break;
		default:
			s = "其他";
			break;
		}
		return s;
	}
	/**
	 * Follows the same pattern for the payout method, but numbering starts at 0: 0 platform, 1
	 * bank card, 2 cash, 3 car-use account, and anything else "other".
	 */
	private String getReflectWay(String type) {
		String s = "";
		switch (Integer.parseInt(type)) {
		case 0:
			s = "平台";
			break;
		case 1:
			s = "银行卡";
			break;
		case 2:
			s = "现金";
			break;
		case 3:
			s = "用车账户";
			break;
		default:
			s = "其他";
			break;
		}
		return s;
	}

	class Holder {
		TextView title;
		TextView time;
		TextView changemoney;
		TextView reflect_way;
		TextView remark;
		TextView tv_money;
	}

	@Override
	protected View getItemView(View v, int position) {
		Holder holder;
		// A null view means there is no row to recycle, so the layout is inflated once and its
		// TextViews are cached in the tag; recycled rows skip every findViewById.
		if (v == null) {
			holder = new Holder();
			v = mInflater.inflate(R.layout.bill_list_item_layout, null);
			holder.title = (TextView) v.findViewById(R.id.bill_title);
			holder.time = (TextView) v.findViewById(R.id.bill_time);
			holder.changemoney = (TextView) v
					.findViewById(R.id.bill_changemoney);
			holder.reflect_way = (TextView) v
					.findViewById(R.id.bill_reflect_way);
			holder.remark = (TextView) v.findViewById(R.id.bill_remark);
			holder.tv_money = (TextView)v.findViewById(R.id.tv_money);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		bill = mValues.get(position);

		holder.title.setText(getType(bill.getChangestype()));
		holder.time.setText(bill.getChangestime());
		holder.changemoney.setText(bill.getChangescoin());
		holder.tv_money.setText(bill.getCurrentcoin());
		// A positive amount such as "15.00" shows red, while zero or a negative value such as
		// "-8.5" uses header_bg. parseDouble throws on null or non-numeric text.
		if ((Double.parseDouble(bill.getChangescoin()) > 0)) {
			holder.changemoney.setTextColor(Color.RED);
		} else {
			holder.changemoney
					.setTextColor(mContext.getResources().getColor(
							R.color.header_bg));
		}

		holder.reflect_way.setText(getReflectWay(bill.getReflectway()));
		// Visibility is set in both branches because a recycled row may still be hidden or may
		// still show the previous bill's remark.
		if (!StringUtils.isNullOrEmpty(bill.getRemark())) {
			holder.remark.setVisibility(View.VISIBLE);
			holder.remark.setText("备注：" + bill.getRemark());
		} else {
			holder.remark.setVisibility(View.GONE);
		}

		return v;
	}
}
