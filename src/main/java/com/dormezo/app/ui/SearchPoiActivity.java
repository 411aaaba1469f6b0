/*
 * Lets the user type a place name, lists Baidu suggestion results, and returns the chosen place to
 * the caller as an Address. Each text change with a non-empty value sends a suggestion request
 * that is weighted toward the stored current location. The result callback refills mlist and the
 * adapter together, so list positions line up with the suggestion objects. Picking an entry that
 * has no coordinates copies its text into the search box to narrow the query. Picking one with
 * coordinates finishes with RESULT_OK and the Address under "poi".
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.Address;
import com.dormezo.app.utils.SPF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择点列表， 定位起始点和终点时使用
 */
public class SearchPoiActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, OnGetSuggestionResultListener {
	private EditText et_searchKey;
	private TextView tv_search;
	private ArrayAdapter<String> sugAdapter = null;
	private ListView lv;
	private SuggestionSearch suggestSearch;

	/**
	 * Runs in parallel with sugAdapter: entry i here is the SuggestionInfo whose key is shown in
	 * row i, so onItemClick can map a position back to coordinates.
	 */
	private List<SuggestionResult.SuggestionInfo> mlist;
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// When the box is cleared no request is sent, so the previous suggestions stay listed.
			if (s.length() > 0) {
				doSearch(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	Map<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setView(R.layout.activity_search_poi, 1);
		setHeaderBar("搜索地址");
		et_searchKey = (EditText) findViewById(R.id.searchkey);
		tv_search = (TextView) findViewById(R.id.search);
		lv = (ListView) findViewById(R.id.match_list);

		suggestSearch = SuggestionSearch.newInstance();
		// 设置建议查询的结果监听者
		suggestSearch.setOnGetSuggestionResultListener(this);
		sugAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line);
		lv.setAdapter(sugAdapter);
		et_searchKey.addTextChangedListener(watcher);
		lv.setOnItemClickListener(this);
		mlist = new ArrayList<SuggestionResult.SuggestionInfo>();
	}

	
	// 发起在线建议查询请求
	// keyword 该字段为搜索的关键词。
	// location：该字段为当前地理位置。
	// SDK会根据keyword和当前的地理位置一起做地址和Poi的模糊匹配
	private void doSearch(String key) {
			// The stored coordinates are parsed again on every keystroke. A non-numeric stored
			// value throws out of the text watcher.
			LatLng latlng = new LatLng(Double.parseDouble(SPF.getLatitude()),
					Double.parseDouble(SPF.getLongitude()));
			suggestSearch
					.requestSuggestion((new SuggestionSearchOption()).city("全国")
							.location(latlng).keyword(key));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SuggestionResult.SuggestionInfo item = mlist.get(position);
		if(item!=null&&item.pt==null){
			// setText fires the watcher again, which starts a new search for item.key and
			// refreshes the list.
			et_searchKey.setText(item.key);
		}else if(item!=null){
			Address ad = new Address();
			ad.name = item.key;
			ad.Lat = item.pt.latitude;
			ad.Lng = item.pt.longitude;
			Intent data=new Intent();
			data.putExtra("poi", ad);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// A null result or a null suggestion list leaves the current rows as they are.
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		// Both collections are cleared and refilled in the same loop, which keeps their indexes
		// aligned.
		mlist.clear();
		sugAdapter.clear();
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			mlist.add(info);
			sugAdapter.add(info.key);
		}
		sugAdapter.notifyDataSetChanged();

	}
}
