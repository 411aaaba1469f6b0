/*
 * Loads the user's financial records one page at a time and shows them in a list with an
 * empty-data label and a retry view. LoadData posts the page request, and its callback passes the
 * JSON reply to ParseFinancialList, which appends the rows to the list shared with the adapter.
 * onScroll starts the next page near the end of the list, and isLoading keeps requests from
 * overlapping. pageNum only advances after a successful page.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.AdapterForFinancialist;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.BankCardInfo;
import com.dormezo.app.entity.Bill;
import com.dormezo.app.net.AsyncHttpClient;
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

public class MyFinancialActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private static final String URL = "UserFinancialRecord";
    private Gson gson = new Gson();
    private List<Bill> Financial_list;
    private ListView lv_financial_list;
    private AdapterForFinancialist adapter;
    /**
     * One-based page number sent as CurrentPage; it moves up only after a "success" reply, so a
     * failed page is asked for again.
     */
    private int pageNum = 1;
    /**
     * Stops onScroll from starting a second request while one is pending; a "faild" reply leaves
     * it true, so scrolling stops asking for more pages.
     */
    private boolean isLoading = false;
    private TextView tv_no_data;
    private ProgressDialog dialog;
    protected static boolean update = false;
    protected BankCardInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setView(R.layout.my_financial_list_layout, 3);
	setHeaderBar("我的财务信息");
	initViews();
	LoadData();
    }

    private void initViews() {
	Financial_list = new ArrayList<Bill>();
	lv_financial_list = (ListView) findViewById(R.id.lv_financial_list);
	tv_no_data = (TextView) findViewById(R.id.tv_no_data);
	dialog = new ProgressDialog(mContext);
	dialog.setCanceledOnTouchOutside(false);
	adapter = new AdapterForFinancialist(mContext, Financial_list);
	lv_financial_list.setAdapter(adapter);
	lv_financial_list.setOnScrollListener(this);
    }

    /**
     * The spinner shows only for the first page; later pages load quietly while the user scrolls.
     */
    private void LoadData() {
	if (pageNum == 1) {
	    dialog.show();
	}
	isLoading = true;
	Map<String, String> params = new HashMap<String, String>();
	// "PageNum" carries the page size of 10, which matches the totalItemCount >= 10 check in
	// onScroll.
	params.put("PageNum", "10");
	params.put("CurrentPage", "" + this.pageNum);
	new AsyncHttpClient(URL, new AsyncHttpClient.PostRunnable() {
	    @Override
	    public void run(JSONObject result) {
		if (dialog != null) {
		    dialog.dismiss();
		}
		ParseFinancialList(result);
	    }
	}).execute(params);

    }

    protected void ParseFinancialList(JSONObject result) {
	if (result != null) {
	    try {
		String state = result.getString("state");
		if ("success".equals(state)) {
		    showRetryView(false);
		    isLoading = false;
		    JSONObject jo = result.getJSONObject("content");
		    JSONArray array = jo.getJSONArray("userfinancialinfo");

		    ArrayList<Bill> list = new ArrayList<Bill>();

		    for (int i = 0; i < array.length(); i++) {
			list.add(gson.fromJson(array.get(i).toString(), Bill.class));
		    }
		    // Only the new page is sorted before it is appended, so rows keep page order and are
		    // sorted within each page.
		    Collections.sort(list);
		    Financial_list.addAll(list);
		    if (Financial_list.size() > 0) {
			lv_financial_list.setVisibility(View.VISIBLE);
			tv_no_data.setVisibility(View.GONE);
			adapter.update(Financial_list);
		    }
		    pageNum++;
		} else if ("faild".equals(state)) {
		    if (pageNum == 1) {
			lv_financial_list.setVisibility(View.GONE);
			tv_no_data.setVisibility(View.VISIBLE);
		    }
		    toast(result.getString("message"));
		    isLoading = true;
		} else if ("login".equals(state)) {
		    toast("您的账号已在其他终端登陆，请重新登陆");
		    Intent it = new Intent(mContext, LoginActivity.class);
		    startActivityForResultAndAnima(it, 833);
		}
	    } catch (JSONException e) {
		if (pageNum == 1) {
		    lv_financial_list.setVisibility(View.GONE);
		    showRetryView(true);
		}
		toast("解析数据异常");
		e.printStackTrace();
	    }
	} else {
	    // A null reply hides the list and shows the retry view whatever page was being loaded.
	    lv_financial_list.setVisibility(View.GONE);
	    showRetryView(true);
	    toast("网络数据异常");
	}

    }

    @Override
    protected void onRefreshButtonClick() {
	LoadData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	// Load the next page once the list nears its end
	if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
	    if (totalItemCount >= 10) {
		if (!isLoading) {
		    LoadData();
		}
	    }
	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
