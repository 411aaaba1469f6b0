/*
 * Lists the user's orders page by page, ten per request, and opens order details when a row is
 * tapped. getData sends a page request and sets isLoading. parseResult appends the sorted page and
 * advances pageNum only on success. onScroll calls getData again when the list nears its end, and
 * the retry button resets to page 1 and reloads. pageNum decides how errors appear: on the first
 * page they replace the list with the retry or empty view, on later pages they only show a toast.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.AdapterForUseCarList;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.UserCarOrder;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCarHistoryActivity extends BaseActivity implements
		AbsListView.OnScrollListener  {
	private ListView lv;
	private List<UserCarOrder> orders;
	private AdapterForUseCarList adapter;

	private ProgressDialog dialog;
	private static final String url = "GetOrderListByUser";
	private TextView tv_no_data;
	private Gson gson = new Gson();
	/**
	 * The next page to request, starting at 1. It is incremented only after a successful page.
	 */
	private int pageNum = 1;
	/**
	 * Stops onScroll from sending overlapping requests. It is set true when a request starts and
	 * cleared only on a "success" response. After "faild", "login", a null result or a parse error
	 * it stays true, so scrolling requests no more pages until onRefreshButtonClick reloads.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		setListener();
		getData();
	}
	private void getData() {
		// Without a network, the list is hidden and the retry view shown whatever pageNum is,
		// unlike a failed response on a later page.
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
			showRetryView(true);
			lv.setVisibility(View.GONE);
		} else {
			isLoading = true;
			// The progress dialog appears only for the first page, but dismiss runs after every
			// response.
			if (pageNum == 1) {
				dialog.show();
			}
			Map<String, String> params = new HashMap<String, String>();
			// "PageNum" carries the page size of 10 and "CurrentPage" the page index. For example,
			// the third load sends PageNum=10 and CurrentPage=3.
			params.put("PageNum", 10 + "");
			params.put("CurrentPage", pageNum + "");
			new AsyncHttpClient(url, new AsyncHttpClient.PostRunnable() {
				@Override
				public void run(JSONObject result) {
					if (dialog != null) {
						dialog.dismiss();
					}
					parseResult(result);
				}
			}).execute(params);
		}
	}

	protected void parseResult(JSONObject result) {
		if (null != result) {
			try {
				String state = result.getString("state");
				if ("success".equals(state)) {// 有数据
					isLoading = false;
					showRetryView(false);
					JSONArray array = result.getJSONObject("content")
							.getJSONArray("ordersinfo");
					List<UserCarOrder> tmp = new ArrayList<UserCarOrder>();
					for (int i = 0; i < array.length(); i++) {
						tmp.add(gson.fromJson(array.get(i).toString(),
								UserCarOrder.class));
					}
					lv.setVisibility(View.VISIBLE);
					// Each page is sorted by UserCarOrder's natural order before it is appended,
					// so rows are ordered only within their own page.
					Collections.sort(tmp);
					orders.addAll(tmp);

					adapter.update(orders);
					pageNum++;
				} else if ("faild".equals(state)) {// 无数据
					// On the first page, "faild" shows the server's message as the empty state. On
					// later pages it means every page has been loaded.
					if (pageNum == 1) {
						tv_no_data.setVisibility(View.VISIBLE);
						lv.setVisibility(View.GONE);
						tv_no_data.setText(result.getString("message"));
					} else {
						toast("数据已经全部加载！");
					}
				} else if ("login".equals(state)) {// 在其他终端登陆
					toast("您的账号已在其他终端登陆，请重新登陆");
					Intent it = new Intent(mContext, LoginActivity.class);
					startActivityForResultAndAnima(it, 833);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				toast("解析数据异常");
				if (pageNum == 1) {
					showRetryView(true);
					lv.setVisibility(View.GONE);
				}
			}
		} else {
			toast("网络数据异常");
			// 网络异常
			if (pageNum == 1) {
				showRetryView(true);
				lv.setVisibility(View.GONE);				
			}
		}
	}

	private void initViews() {
		setView(R.layout.activity_user_car_history, 3);
		setHeaderBar("我的订单");
		lv = (ListView) findViewById(R.id.lv_car_order_history);
		
		tv_no_data = (TextView) findViewById(R.id.err_message_tips);
		
		dialog = new ProgressDialog(mContext);
		dialog.setCanceledOnTouchOutside(false);
		
		lv.setVisibility(View.GONE);
		showRetryView(false);
		

		orders = new ArrayList<UserCarOrder>();
		adapter = new AdapterForUseCarList(mContext, orders);
		lv.setAdapter(adapter);
		lv.setOnScrollListener(this);
	}

	@Override
	protected void onRefreshButtonClick() {
		// The list is emptied and the page reset before reloading, so the new first page is not
		// appended to old rows, and the dialog shows again.
		pageNum = 1;
		orders.clear();
		getData();
	}

	private void setListener() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				UserCarOrder order = adapter.getItem(position);
				Intent it = new Intent(mContext, OrderInfoActivity.class);
				it.putExtra("type", 0);
				it.putExtra("order", order);
				startActivity(it);
			}
		});

		
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 接近列表底部时加载下一页
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && totalItemCount >= 10 && !isLoading) {
			getData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
