/*
 * Shows a charging or service station from the serialized "poi" extra: header title, address,
 * distance in km, service hours, phone and an image pager. The extra must be present, because its
 * fields are read without a null check.
 */
package com.dormezo.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.AdapterForDetailsPicPager;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.Poi;

/**
 * 充电站/服务网点详情，数据来自传入的 "poi"
 */
public class ChargingAndMaintanceStationDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Poi poi = (Poi) getIntent().getSerializableExtra("poi");
		setView(R.layout.charging_maintance_station_detail_layout, 1);
		setHeaderBar(poi.getName());
		((TextView) findViewById(R.id.detail_address)).setText(poi.getAddress());
		((TextView) findViewById(R.id.detail_distance)).setText(poi.getDistance() + "Km");
		((TextView) findViewById(R.id.detail_service_time)).setText(poi.getServicetime());
		((TextView) findViewById(R.id.detail_call_num)).setText(poi.getTelephone());
		// Image URLs are separated by ";"; a null value yields an empty array instead of a crash.
		String pics = poi.getThumbimageurl();
		((ViewPager) findViewById(R.id.detail_pic_pager)).setAdapter(new AdapterForDetailsPicPager(this,
				pics == null ? new String[0] : pics.split(";"), R.drawable.maintanance_station_narmal));
	}
}
