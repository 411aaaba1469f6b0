/*
 * Shows either nearby cars or nearby charging and service points as a list, built from lists held
 * by the parent HomeFragment. UpdateData switches the page kind and rebuilds the adapter once the
 * view exists. Tapping a row opens the matching details screen with the Poi and the page.
 * setParent must be called before the view is created, because showList reads from home.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.AdapterForChargingAndMaintanceStationList;
import com.dormezo.app.adapter.AdapterForNearCarsList;
import com.dormezo.app.base.BaseFragment;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.slideview.fragment.HomeFragment;
import com.dormezo.app.slideview.fragment.HomeFragment.Page;

/**
 * 列表方式显示附近的车或充电桩
 */
public class ListFragment extends BaseFragment {
	/**
	 * Static, so the latest adapter is shared by all instances and other classes can reach it.
	 */
	public static BaseAdapter adapter;
	private HomeFragment home;
	private Page mPage = Page.NEAR_CAR;
	private ListView listView;
	private TextView tv_no_data;

	public void setParent(HomeFragment home) {
		this.home = home;
	}

	@Override
	protected View initView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.list_frag_layout, null);
		listView = (ListView) v.findViewById(R.id.common_listview);
		tv_no_data = (TextView) v.findViewById(R.id.tv_no_data);
		return v;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		showList();
	}

	@Override
	protected void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, mPage == Page.NEAR_CAR ? NearCarDetailsActivity.class
						: MyChargingPointActivity.class);
				it.putExtra("poi", (Poi) adapter.getItem(position));
				it.putExtra("page", mPage);
				((MainActivity) mContext).startActivityForAnima(it);
			}
		});
	}

	@Override
	public void UpdateData(Bundle bd) {
		// The bundle's "page" string must match a Page constant name, or valueOf throws
		// IllegalArgumentException.
		mPage = Page.valueOf(bd.getString("page"));
		// Before the view exists only mPage is stored; initData later builds the list for that
		// page.
		if (listView != null) {
			showList();
		}
	}

	private void showList() {
		if (mPage == Page.NEAR_CAR) {
			adapter = new AdapterForNearCarsList(mContext, home.NearCar);
		} else {
			adapter = new AdapterForChargingAndMaintanceStationList(mContext, home.NearChargingPoint);
		}
		// The observer keeps the empty-state text in step each time the adapter reports a data
		// change.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				showNoData();
			}
		});
		listView.setAdapter(adapter);
		showNoData();
	}

	private void showNoData() {
		tv_no_data.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
