/*
 * Shows the user's saved addresses, loaded from a server, and lets the user add, edit, delete or
 * route to one. onCreate runs initView, then initData, then registerListener; initData binds an
 * adapter to addressList and starts getNomalAddress, which clears and refills that same list on
 * success. A long press stores the row in currentInfo and opens a popup whose buttons either open
 * the map screen to edit the entry or call deleteAddress. Each successful write, and each return
 * from the map screen, reloads the list through getNomalAddress. The pro field holds the latest
 * progress dialog, which the submit branch shows and the write callbacks dismiss.
 */
package com.dormezo.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.adapter.BaseListAdapter;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.AddressInfo;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.net.AsyncHttpClient.PostRunnable;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.utils.StringUtils;
import com.dormezo.app.view.ProgressDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NomalAddressActivity extends BaseActivity {
	private Gson gson = new Gson();
	private ListView lv_address;
	private TextView tv_no_address;
	private AddressAdapter addressAdapter;
	private PopupWindow changeordeletewindow;
	private PopupWindow addPopWindow;
	private TextView tv_change;
	private TextView tv_delete;
	private TextView tv_dismiss;
	private View changeView;
	private EditText et_title;
	private EditText et_address;
	private TextView tv_cancle;
	private TextView tv_complete;
	private ProgressDialog pro;
	private ArrayList<AddressInfo> addressList;
	/**
	 * Server action names passed to AsyncHttpClient as its first argument: list, add, modify and
	 * delete.
	 */
	String URL_NORMALADDRESS = "GetOftenAddressByUser";
	String URL_ADDADDRESS = "AddOftenAddress";
	String URL_CHANGEADDRESS = "ModifyOftenAddress";
	String URL_DELETEADDRESS = "DelOftenAddressByID";
	/**
	 * Set on each long press; changeAddress, deleteAddress, the tv_change branch and
	 * showChangeWindow all read its id, shorttitle or address, so a long press must come first.
	 */
	private AddressInfo currentInfo;
	/**
	 * Filled from the popup's edit fields in the tv_complete branch only after both pass
	 * validation, then read by addAddress and changeAddress.
	 */
	protected String title;
	protected String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.nomal_address, 3);
		setHeaderBar("常用地址", "新建");
		// initView must run before initData, because initData sets the adapter on lv_address;
		// registerListener runs last, once addressList exists.
		initView();
		initData();
		registerListener();
	}

	private void initView() {
		showRetryView(false);
		lv_address = (ListView) findViewById(R.id.lv_address);
		tv_no_address = (TextView) findViewById(R.id.tv_no_address);
		// Inflated once and reused by every showdialog call, so the three click listeners set
		// below serve every change/delete popup.
		changeView = LayoutInflater.from(NomalAddressActivity.this).inflate(R.layout.change_or_delete_address, null);
		tv_change = (TextView) changeView.findViewById(R.id.tv_change);
		tv_delete = (TextView) changeView.findViewById(R.id.tv_delete);
		tv_dismiss = (TextView) changeView.findViewById(R.id.tv_dismiss);
		tv_change.setOnClickListener(listener);
		tv_delete.setOnClickListener(listener);
		tv_dismiss.setOnClickListener(listener);
	}

	private void initData() {
		// The same list instance lives for the whole activity; the adapter wraps it, and
		// getNomalAddress changes it in place instead of replacing it.
		addressList = new ArrayList<AddressInfo>();
		addressAdapter = new AddressAdapter(NomalAddressActivity.this, addressList);
		lv_address.setAdapter(addressAdapter);
		getNomalAddress();
	}

	private void registerListener() {
		lv_address.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes addressList directly because the adapter was built over
				// this list.
				currentInfo = addressList.get(position);
				showdialog();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
	}

	@Override
	protected void onRefreshButtonClick() {
		getNomalAddress();
	}

	private void getNomalAddress() {
		// A new dialog is made on each call, and pro then points to it, so later show and dismiss
		// calls act on this latest one.
		pro = new ProgressDialog(mContext);
		pro.setMessage("正在获取信息，请稍后...");
		pro.setCanceledOnTouchOutside(false);
		pro.show();
		// The list request sends an empty parameter map.
		HashMap<String, String> params = new HashMap<String, String>();

		AsyncHttpClient postClient = new AsyncHttpClient(URL_NORMALADDRESS, new PostRunnable() {

			@Override
			public void run(JSONObject result) {
				// Dismissed first so the dialog closes for every outcome: a null result, a failed
				// state, or a parse error.
				pro.dismiss();
				if (result != null) {
					try {
						// Expects {"state":"success","content":{"addressinfo":[...]}}; any other
						// state hides the list and toasts the server's message, and a missing key
						// throws into the catch below, which shows the retry view.
						if (result.getString("state").equals("success")) {
							showRetryView(false);
							lv_address.setVisibility(View.VISIBLE);
							tv_no_address.setVisibility(View.GONE);
							// Clearing before refilling makes a reload replace the rows rather
							// than append to them.
							addressList.clear();
							JSONArray list = result.getJSONObject("content").getJSONArray("addressinfo");
							for (int i = 0; i < list.length(); i++) {
								// Each array element is turned back into JSON text and mapped by
								// Gson onto AddressInfo by field name.
								AddressInfo info = gson.fromJson(list.get(i).toString(), AddressInfo.class);
								addressList.add(info);
							}
							addressAdapter.update(addressList);
						} else {							
							lv_address.setVisibility(View.GONE);
							tv_no_address.setVisibility(View.VISIBLE);
							toast(result.getString("message"));
						}
					} catch (Exception e) {
						toast("解析数据异常");
						showRetryView(true);
					}
				} else {
					showRetryView(true);
				}
			}
		});
		postClient.execute(params);
	}

	/**
	 * Sends the validated title and address with the coordinates read from SPF; the submit branch
	 * has already shown pro before this runs.
	 */
	protected void addAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ShortTitle", title);
		params.put("Address", address);
		params.put("Longitude", SPF.getLongitude());
		params.put("Latitude", SPF.getLatitude());
		AsyncHttpClient postClient = new AsyncHttpClient(URL_ADDADDRESS, new PostRunnable() {

			@Override
			public void run(JSONObject result) {
				pro.dismiss();
				try {
					// On success the list is reloaded, and the server message is toasted for
					// success and failure alike. A null result throws on getString, and the catch
					// picks its message from that null check.
					if (result.getString("state").equals("success")) {
						getNomalAddress();
					}
					toast(result.getString("message"));
				} catch (Exception e) {
					toast(result == null ? "网络数据异常" : "解析数据异常");
				}
			}
		});
		postClient.execute(params);
	}

	private void changeAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ShortTitle", title);
		params.put("Address", address);
		params.put("Longitude", SPF.getLongitude());
		params.put("Latitude", SPF.getLatitude());
		// The id from currentInfo tells the server which saved address to modify.
		params.put("AddressID", currentInfo.id);
		AsyncHttpClient postClient = new AsyncHttpClient(URL_CHANGEADDRESS, new PostRunnable() {

			@Override
			public void run(JSONObject result) {
				pro.dismiss();
				try {
					if (result.getString("state").equals("success")) {
						getNomalAddress();
					}
					toast(result.getString("message"));
				} catch (Exception e) {
					toast(result == null ? "网络数据异常" : "解析数据异常");
				}
			}
		});
		postClient.execute(params);
	}

	protected void deleteAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Only the id is sent; the callback follows the same success, reload and toast pattern as
		// add and modify.
		params.put("AddressID", currentInfo.id);
		AsyncHttpClient postClient = new AsyncHttpClient(URL_DELETEADDRESS, new PostRunnable() {

			@Override
			public void run(JSONObject result) {
				pro.dismiss();
				try {
					if (result.getString("state").equals("success")) {
						getNomalAddress();
					}
					toast(result.getString("message"));
				} catch (Exception e) {
					toast(result == null ? "网络数据异常" : "解析数据异常");
				}
			}
		});
		postClient.execute(params);
	}

	/**
	 * A single listener serves both popups and switches on the clicked view's id.
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_cancle:
				addPopWindow.dismiss();
				break;
			case R.id.tv_complete:
				title = et_title.getText().toString();
				address = et_address.getText().toString();
				// The title is checked first, so when both fields are empty only the title message
				// appears and the popup stays open.
				if (StringUtils.isNullOrEmpty(title)) {
					toast("地址简称不能为空");
				} else if (StringUtils.isNullOrEmpty(address)) {
					toast("地址不能为空");
				} else {
					addPopWindow.dismiss();
					pro.setMessage("正在提交信息，请稍后...");
					pro.setCanceledOnTouchOutside(false);
					pro.show();
					// The button label picks the request. showChangeWindow sets "修改", which leads
					// to changeAddress, while the label from showAddWindow's layout leads to
					// addAddress.
					if (tv_complete.getText().toString().equals("修改")) {
						changeAddress();
					} else {
						addAddress();
					}
				}
				break;
			case R.id.tv_dismiss:
				changeordeletewindow.dismiss();
				break;
			case R.id.tv_change:
				changeordeletewindow.dismiss();
				// Editing opens the map screen with type "1" and the entry's fields; the reload on
				// return is handled in onActivityResult.
				Intent i=new Intent();
				i.setClass(NomalAddressActivity.this, GetAddressMapActivity.class);
				i.putExtra("title", currentInfo.shorttitle);
				i.putExtra("address", currentInfo.address);
				i.putExtra("addressid", currentInfo.id);
				i.putExtra("type", "1");
				// 1024 is the same request code used when creating an entry, so onActivityResult
				// reloads the list in both cases.
				startActivityForResultAndAnima(i, 1024);
				break;			
			case R.id.tv_delete:
				changeordeletewindow.dismiss();
				deleteAddress();
				break;
			}
		}
	};

	private void showdialog() {
		// A new window is built on each long press around the shared changeView. It uses full
		// screen width and height so the mask background covers the screen, and it is focusable so
		// it receives key events such as back.
		changeordeletewindow = new PopupWindow(NomalAddressActivity.this);
		changeordeletewindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_zhezhao));
		changeordeletewindow.setWidth(getScreenWith());
		changeordeletewindow.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		changeordeletewindow.setOutsideTouchable(true);
		changeordeletewindow.setFocusable(true);
		changeordeletewindow.setContentView(changeView);
		changeordeletewindow.showAtLocation(changeView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Inflates a fresh add_address view and reassigns the et_title, et_address, tv_cancle and
	 * tv_complete fields, so the shared listener reads these newest views. The fields are
	 * prefilled from currentInfo, and the button is labelled for modify.
	 */
	private void showChangeWindow() {
		View changeView = LayoutInflater.from(NomalAddressActivity.this).inflate(R.layout.add_address, null);
		et_title = (EditText) changeView.findViewById(R.id.et_short_title);
		et_address = (EditText) changeView.findViewById(R.id.et_address);
		tv_cancle = (TextView) changeView.findViewById(R.id.tv_cancle);
		tv_complete = (TextView) changeView.findViewById(R.id.tv_complete);
		tv_complete.setText("修改");
		et_title.setText(currentInfo.shorttitle);
		et_address.setText(currentInfo.address);
		tv_cancle.setOnClickListener(listener);
		tv_complete.setOnClickListener(listener);
		addPopWindow = new PopupWindow(this);
		addPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_zhezhao));
		addPopWindow.setWidth(getScreenWith());
		addPopWindow.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		addPopWindow.setOutsideTouchable(true);
		addPopWindow.setFocusable(true);
		addPopWindow.setContentView(changeView);
		addPopWindow.showAtLocation(changeView, Gravity.CENTER, 0, 0);

	}

	@Override
	protected void onHeaderRightButton1Click() {
		Intent i=new Intent();
		i.putExtra("type", "0");
		i.setClass(NomalAddressActivity.this, GetAddressMapActivity.class);
		startActivityForResultAndAnima(i, 1024);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded whatever the resultCode, so even a cancelled map screen triggers a
		// new fetch.
		if(requestCode==1024){
			getNomalAddress();
		}
	}

	/**
	 * Builds the same popup as showChangeWindow, but with empty fields and the layout's own button
	 * label, so completing it goes to addAddress.
	 */
	private void showAddWindow() {
		View addView = LayoutInflater.from(NomalAddressActivity.this).inflate(R.layout.add_address, null);
		et_title = (EditText) addView.findViewById(R.id.et_short_title);
		et_address = (EditText) addView.findViewById(R.id.et_address);
		tv_cancle = (TextView) addView.findViewById(R.id.tv_cancle);
		tv_complete = (TextView) addView.findViewById(R.id.tv_complete);
		tv_cancle.setOnClickListener(listener);
		tv_complete.setOnClickListener(listener);
		addPopWindow = new PopupWindow(this);
		addPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_zhezhao));
		addPopWindow.setWidth(getScreenWith());
		addPopWindow.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		addPopWindow.setOutsideTouchable(true);
		addPopWindow.setFocusable(true);
		addPopWindow.setContentView(addView);
		addPopWindow.showAtLocation(addView, Gravity.CENTER, 0, 0);

	}

	class AddressAdapter extends BaseListAdapter<AddressInfo> {

		public AddressAdapter(Context context, List<AddressInfo> values) {
			super(context, values);
		}

		@Override
		protected View getItemView(View convertView, final int position) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.address_item, null);
				holder = new ViewHolder();
				holder.ll_address = (LinearLayout) convertView.findViewById(R.id.ll_address);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_short_title);
				holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				holder.iv_go = (ImageView) convertView.findViewById(R.id.iv_go);
				holder.ll_changeordelete = (LinearLayout) convertView.findViewById(R.id.ll_changeordelete);
				holder.tv_change = (TextView) convertView.findViewById(R.id.tv_change);
				holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_title.setText(mValues.get(position).shorttitle);
			holder.tv_address.setText(mValues.get(position).address);
			
			// The listener is replaced on every bind, so a recycled row routes to the entry now at
			// its position rather than the entry it showed before.
			holder.iv_go.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent();
					// Passes the entry's coordinates and address to the route screen as the end
					// point and destination.
					mIntent.putExtra("end_latitude",mValues.get(position).latitude );
					mIntent.putExtra("end_longitude", mValues.get(position).longitude);
					mIntent.putExtra("Destination", mValues.get(position).address);
					mIntent.setClass(NomalAddressActivity.this, RoutePlanActivity.class);
					startActivityForAnima(mIntent);
				}
			});
			
			return convertView;
		}

		/**
		 * Caches the row's child views so getItemView looks them up only when it inflates a new
		 * row.
		 */
		class ViewHolder {
			LinearLayout ll_changeordelete;
			LinearLayout ll_address;
			TextView tv_title;
			TextView tv_address;
			ImageView iv_go;
			TextView tv_change;
			TextView tv_delete;

		}
	}

}
