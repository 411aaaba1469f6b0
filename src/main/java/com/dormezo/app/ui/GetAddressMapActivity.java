/*
 * Creates or edits a saved address: type "0" means new, while "1" means edit and prefills the
 * short title and address from extras. The map opens centred on the stored location. On save, the
 * map centre's coordinates are sent with the two text fields to AddOftenAddress or
 * ModifyOftenAddress, and success returns RESULT_OK. The MapView lifecycle follows the activity's.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.SPF;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在地图上选点新建("0")或修改("1")常用地址，位置取地图中心
 */
public class GetAddressMapActivity extends BaseActivity {
	private MapView mMapView;
	private EditText et_short_title, et_address;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		setView(R.layout.get_address_map, 1);
		setHeaderBar("0".equals(type) ? "新建地址" : "修改地址", "保存");
		mMapView = (MapView) findViewById(R.id.location_map);
		et_short_title = (EditText) findViewById(R.id.et_short_title);
		et_address = (EditText) findViewById(R.id.et_address);
		// The stored latitude and longitude are strings parsed here; an empty or malformed value
		// throws NumberFormatException.
		mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
				new LatLng(Double.parseDouble(SPF.getLatitude()), Double.parseDouble(SPF.getLongitude())), 16));
		if ("1".equals(type)) {
			et_short_title.setText(getIntent().getStringExtra("title"));
			et_address.setText(getIntent().getStringExtra("address"));
		}
	}

	@Override
	protected void onHeaderRightButton1Click() {
		String title = et_short_title.getText().toString().trim();
		String address = et_address.getText().toString().trim();
		if (title.length() == 0) {
			toast("请输入地址简称");
			return;
		}
		if (address.length() == 0) {
			toast("请输入详细地址");
			return;
		}
		// The saved position is wherever the user panned the map, not a lookup of the typed
		// address.
		LatLng center = mMapView.getMap().getMapStatus().target;
		Map<String, String> params = new HashMap<String, String>();
		params.put("ShortTitle", title);
		params.put("Address", address);
		params.put("Longitude", String.valueOf(center.longitude));
		params.put("Latitude", String.valueOf(center.latitude));
		if ("1".equals(type)) {
			// In edit mode the record is identified by the "addressid" extra.
			params.put("AddressID", getIntent().getStringExtra("addressid"));
		}
		new AsyncHttpClient("1".equals(type) ? "ModifyOftenAddress" : "AddOftenAddress",
				new ServerAnswer() {

					@Override
					protected void onSuccess(JSONObject result) throws JSONException {
						toast(result.getString("message"));
						setResult(RESULT_OK);
						finish();
					}
				}).execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Repeats the save after a forced re-login (request 833) succeeds with result 834.
		if (requestCode == 833 && resultCode == 834) {
			onHeaderRightButton1Click();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView must receive the activity's resume, pause and destroy calls to manage its
		// rendering resources.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
