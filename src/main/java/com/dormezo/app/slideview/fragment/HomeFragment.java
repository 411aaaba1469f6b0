/*
 * Runs the home screen, where a bottom radio menu picks a nearby-car or charging-point page and
 * that page is shown in a map or list child fragment swapped into home_center_content.
 * onCheckedChanged stores the page in mPage, and showContent passes it to the current child
 * through UpdateData; the map child is created lazily along with a broadcast receiver registered
 * on mContext. The scan entry either opens code scanning or, once a booking is found and the
 * button is tagged "1", asks the server to return the car and then offers a comment dialog. A
 * scanned code is first looked up as a charging point and otherwise booked as a vehicle. A thread
 * started in initView and interrupted in onDestroy sends a refresh broadcast every 30 seconds
 * while the nearby-car map is in front.
 */
package com.dormezo.app.slideview.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseFragment;
import com.dormezo.app.codescan.CodeScanActivity;
import com.dormezo.app.entity.Address;
import com.dormezo.app.entity.ChargingPoint;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.ui.CarCommentActivity;
import com.dormezo.app.ui.ListFragment;
import com.dormezo.app.ui.LoginActivity;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.MapFragment;
import com.dormezo.app.ui.MyBookingCarActivity;
import com.dormezo.app.ui.MyChargingPointActivity;
import com.dormezo.app.ui.SearchPoiActivity;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.utils.StringUtils;
import com.dormezo.app.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The page choice; showContent sends its name() under the "page" key to the child fragments.
     */
    public enum Page {
        NEAR_CAR, CHARGING_POINT
    }

    /**
     * Picks which child fragment showContent puts into home_center_content.
     */
    public enum ShowType {
        MAP, LIST
    }

    private RadioGroup mBottom_menu;
    private EditText mAddress;
    private ImageView mList_Map_Switcher;
    private ListFragment listfragment;
    private MapFragment mapfragment;
    /**
     * Request codes that onActivityResult uses to tell the search result from the scan result.
     */
    private final static int SEARCH = 1366;
    private final static int BARCODESCAN = 1638;
    public List<Poi> NearCar = new ArrayList<Poi>(); // 附近的车
    public List<Poi> NearChargingPoint = new ArrayList<Poi>(); // 附近的桩
    /**
     * Sent by mFreshThread and included in the filter registered for the map fragment's receiver.
     */
    public static final String Broadcast_Refresh_Near_Car = "com.xiexin.com.dormezo.app.refreshNearcars";
    /**
     * Created together with mapfragment in showContent and unregistered in onDestroy, so it is
     * non-null only once the map has been built.
     */
    private MapFragment.Receiver receiver;
    /**
     * Set in initView so the first onCheckedChanged forces the map view, then cleared.
     */
    private boolean isfirstload = false;
    private ImageButton title_left_bt;
    private ImageButton title_right_bt;
    private TextView title_center_tv;
    /**
     * Toggled in onResume and onPause and read by mFreshThread to skip refreshes while the
     * fragment is not resumed.
     */
    private boolean isfront = false;
    private ImageView mLoaction;

    /**
     * Service name posted by OrderIt.
     */
    private String makeorder = "UserOrderVehicle";
    /**
     * Last scanned code, kept so the charging-point fallback and the post-login retry can book the
     * same vehicle.
     */
    private String scanCodeString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View initView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.layout_home_content, null);
        mBottom_menu = (RadioGroup) v.findViewById(R.id.bottom_menu_group);
        mAddress = (EditText) v.findViewById(R.id.current_address);
        mList_Map_Switcher = (ImageView) v.findViewById(R.id.list_map_switcher);
        title_left_bt = (ImageButton) v.findViewById(R.id.ib_menu_left);
        title_left_bt.setBackgroundResource(R.drawable.home_header_left_bt_bg_selector);
        title_right_bt = (ImageButton) v.findViewById(R.id.ib_menu_right);
        title_right_bt.setBackgroundResource(R.drawable.home_header_right_bt_bg_selector);
        title_center_tv = (TextView) v.findViewById(R.id.tv_load_course);
        mLoaction = (ImageView) v.findViewById(R.id.location);

        isfirstload = true;

        // A Thread object can be started only once, so this relies on initView running once per
        // fragment instance.
        mFreshThread.start();
        return v;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // On a fresh start this selects the nearby-car page and asks the server whether the user
        // already has a booked car; restored instances skip both.
        if (savedInstanceState == null) {
            onCheckedChanged(mBottom_menu, R.id.menu_near_car);
            getmyCar();
        }
    }

    @Override
    protected void setListener() {

        // The switcher, title buttons, location icon and address field all go to this fragment's
        // onClick below.
        mList_Map_Switcher.setOnClickListener(this);
        // The bottom buttons call onCheckedChanged directly from click listeners, so tapping an
        // already-checked button still runs it.
        mBottom_menu.findViewById(R.id.menu_near_car).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCheckedChanged(mBottom_menu, R.id.menu_near_car);
            }
        });

        mBottom_menu.findViewById(R.id.menu_charging_point).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCheckedChanged(mBottom_menu, R.id.menu_charging_point);
            }
        });

        mBottom_menu.findViewById(R.id.menu_scan_car).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCheckedChanged(mBottom_menu, R.id.menu_scan_car);
            }
        });

        title_left_bt.setOnClickListener(this);
        title_right_bt.setOnClickListener(this);
        mLoaction.setOnClickListener(this);
        mAddress.setOnClickListener(this);
    }

    private final int bottom_menu_arrs[] = { R.id.menu_near_car, R.id.menu_charging_point, R.id.menu_scan_car };
    public Page mPage = Page.NEAR_CAR;
    public ShowType mShowType = ShowType.MAP;

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // The page cases use getChildAt(0) and getChildAt(1), so the first two children of the
        // group must be the near-car and charging-point buttons in that order.
        switch (id) {
            case R.id.menu_near_car:
                ((RadioButton) mBottom_menu.getChildAt(0)).setChecked(true);
                mPage = Page.NEAR_CAR;
                title_center_tv.setText(R.string.title_near_car);
                break;
            case R.id.menu_charging_point:
                ((RadioButton) mBottom_menu.getChildAt(1)).setChecked(true);
                mPage = Page.CHARGING_POINT;
                title_center_tv.setText(R.string.title_charging_point);
                break;
            case R.id.menu_scan_car:
                // Clicking the scan radio button checks it, so the current page's button is
                // checked again and the scan entry behaves like a plain button.
                if (mPage == Page.NEAR_CAR) {
                    ((RadioButton) mBottom_menu.getChildAt(0)).setChecked(true);
                } else if (mPage == Page.CHARGING_POINT) {
                    ((RadioButton) mBottom_menu.getChildAt(1)).setChecked(true);
                }
                
                // setReturnMode puts "1" in this tag after a booking is found; then the button
                // returns the car instead of opening the scanner.
                if ("1".equals(mBottom_menu.findViewById(R.id.menu_scan_car).getTag())) {
                    returnCar();
                    break;
                }
                Intent it = new Intent(mContext, CodeScanActivity.class);
                startActivityForResult(it, BARCODESCAN);
                break;
            default:
                break;
        }
        // This runs after every case, so the very first selection always lands on the map even if
        // mShowType was changed earlier.
        if (isfirstload) {
            mShowType = ShowType.MAP;
            isfirstload = false;
        }
        // Also runs for the scan case, so the current child is sent the page again and replaced in
        // the container.
        showContent(true);
    }

    /**
     * Picks the child for mShowType, creating each child once, and sends it a bundle such as
     * {"page": "CHARGING_POINT", "load": true}; in list mode the same bundle also goes to an
     * existing map child.
     */
    private void showContent(boolean needReplace) {
        BaseFragment fragment;
        if (mShowType == ShowType.MAP) {
            if (mapfragment == null) {
                mapfragment = new MapFragment();
                // The receiver is an inner class instance bound to this map fragment, so it is
                // built only alongside it.
                receiver = mapfragment.new Receiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(MapFragment.BroadCast_Action_RETURN_CAR_SUCCESS);
                filter.addAction(MapFragment.BROADCAST_ACTION_ORDERCAR_SUCC);
                filter.addAction(Broadcast_Refresh_Near_Car);
                // Registered on the host context rather than the child, which is why onDestroy
                // here unregisters it.
                mContext.registerReceiver(receiver, filter);
                mapfragment.setParent(this);
            }
            fragment = mapfragment;
        } else {
            if (listfragment == null) {
                listfragment = new ListFragment();
                listfragment.setParent(this);
            }
            fragment = listfragment;
            // The map view is hidden when the list is shown; list mode alone does not remove it
            // from the layout.
            if (mapfragment != null && mapfragment.getmMapView() != null) {
                mapfragment.getmMapView().setVisibility(View.GONE);
            }
        }
        Bundle bd = new Bundle();
        bd.putString("page", mPage.name());
        bd.putBoolean("load", true);
        fragment.UpdateData(bd);
        // The list shows the page that the map fragment loads.
        if (fragment == listfragment && mapfragment != null)
            mapfragment.UpdateData(bd);
        // Every call in this class passes true, so the container is always replaced.
        if (needReplace)
            getFragmentManager().beginTransaction().replace(R.id.home_center_content, fragment).commit();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ib_menu_left:
                slideMenu.toggle();
                break;
            case R.id.ib_menu_right:
                slideMenu.showSecondaryMenu();
                break;
            case R.id.list_map_switcher:
                // Each switcher tap flips between map and list and rebuilds the content.
                if (mShowType == ShowType.MAP) {
                    mShowType = ShowType.LIST;
                } else {
                    mShowType = ShowType.MAP;
                }
                showContent(true);
                break;
            case R.id.current_address:
                Intent it = new Intent(mContext, SearchPoiActivity.class);
                startActivityForResult(it, SEARCH);
                break;
            case R.id.location:
                // Centering needs the map child, so the tap does nothing before it has been
                // created.
                if (mapfragment != null) {
                    mapfragment.centerCurrentLocation();
                }
                break;
        }
    }

    /**
     * Ignored in list mode or before the map child exists.
     */
    public void setMapMask(boolean visiable) {
        if (mShowType == ShowType.LIST || mapfragment == null)
            return;
        mapfragment.setMask(visiable);
    }

    /**
     * Null or empty text is skipped, so the field keeps the previous address.
     */
    public void setLoacationAddress(String add) {
        if (!StringUtils.isNullOrEmpty(add)) {
            mAddress.setText(add);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A chosen search result moves the map to that address and switches back to the map when
        // the list is showing.
        if (requestCode == SEARCH && resultCode == Activity.RESULT_OK) {
            if (mapfragment != null) {
                mapfragment.setSearchResultPositon((Address) data.getSerializableExtra("poi"));
            }
            if (mShowType == ShowType.LIST) {
                mShowType = ShowType.MAP;
                showContent(true);
            }
        } else if (requestCode == BARCODESCAN) {
            // Only result code 1 carries the scanned text; any other code, including a cancel,
            // shows a failure toast without touching data.
            if (resultCode == 1) {
                String result = data.getExtras().getString("result");
                scanCodeString = result;
                GetChargingPointInfo(result);
            } else {
                Utils.toast(mContext, "扫码未能识别");
            }
        } else if (requestCode == 837 && resultCode == 834) {
            OrderIt(scanCodeString);
        }
    }

    /**
     * Skips silently when no user id is stored (null or empty) and shows a toast when there is no
     * network; otherwise posts GetUserOrderVehicle with no parameters.
     */
    private void getmyCar() {
        if (SPF.getUserId() == null || SPF.getUserId().length() <= 0)
            return;

        if (!NetWorkHelper.isNetworkAvailable(mContext)) {
            Utils.toast(mContext, "没有检测到网络");
            return;
        }
        new AsyncHttpClient("GetUserOrderVehicle", new AsyncHttpClient.PostRunnable() {

            @Override
            public void run(JSONObject result) {
                parseGetMyCarResult(result);
            }

        }).execute();

    }

    private static final String get_chargingpoint_url = "GetChargingPointByID";

    /**
     * Turns return mode on only when state is "success" and content.ordervehicle parses; this
     * method never turns it off. A missing content or ordervehicle object throws JSONException and
     * shows the parse-error toast.
     */
    protected void parseGetMyCarResult(JSONObject result) {
        if (result != null) {
            try {
                Gson gson = new Gson();
                String state = result.getString("state");
                if ("success".equals(state)) {
                    JSONObject obj = result.getJSONObject("content").getJSONObject("ordervehicle");
                    MyBookingCarActivity.OrderVehicle ov = gson.fromJson(obj.toString(),
                            MyBookingCarActivity.OrderVehicle.class);
                    if (ov != null) {
                        setReturnMode(true);
                    } else {
                        Utils.toast(mContext, "解析数据异常");
                    }
                } else if ("faild".equals(state)) {
                    Utils.toast(mContext, result.getString("message"));
                } else if ("login".equals(state)) {
                    Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.toast(mContext, "解析数据异常");
            }

        } else {
            Utils.toast(mContext, "网络数据异常");
        }
    }

    /**
     * Tag "1" marks an active booking: the scan button then returns the car instead of scanning.
     */
    public void setReturnMode(boolean booked) {
        // Looked up by id, unlike onCheckedChanged which uses child positions.
        RadioButton scanRB = ((RadioButton) mBottom_menu.findViewById(R.id.menu_scan_car));
        // Passing false clears the tag and restores the scan label, so onCheckedChanged opens the
        // scanner again.
        scanRB.setTag(booked ? "1" : null);
        scanRB.setText(booked ? R.string.scan_returncar : R.string.scan_car);
    }

    /**
     * Posts the scanned text as "ID" to the charging-point lookup; the reply goes to
     * parseChargingPointInfo.
     */
    private void GetChargingPointInfo(String id) {
        if (!NetWorkHelper.isNetworkAvailable(mContext)) {
            Utils.toast(mContext, "没有检测到网络");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", id);
        new AsyncHttpClient(get_chargingpoint_url, new AsyncHttpClient.PostRunnable() {

            @Override
            public void run(JSONObject result) {
                parseChargingPointInfo(result);
            }

        }).execute(params);
    }

    private void parseChargingPointInfo(JSONObject result) {
        if (result != null) {
            try {
                Gson gson = new Gson();
                String state = result.getString("state");
                // message is read before state is checked, so a reply without it throws
                // JSONException and shows the parse-error toast instead of taking either branch.
                String message = result.getString("message");
                if ("success".equals(state)) {
                    JSONObject obj = result.getJSONObject("content").getJSONObject("getchargingpointbyid");
                    ChargingPoint chargingPoint = gson.fromJson(obj.toString(), ChargingPoint.class);
                    // Only the id of the fetched point is copied into the Poi handed to
                    // MyChargingPointActivity.
                    Poi poi = new Poi();
                    poi.setId(chargingPoint.getId());
                    Intent it = new Intent();
                    it.setClass(mContext, MyChargingPointActivity.class);
                    it.putExtra("poi", poi);
                    ((MainActivity) mContext).startActivityForAnima(it);
                } else {
                    // not a charging point code, so treat it as a vehicle id
                    OrderIt(scanCodeString);
                }
            } catch (JSONException e) {
                Utils.toast(mContext, "解析数据异常");
                e.printStackTrace();
            }
        }  else {
            Utils.toast(mContext, "网络数据异常,请稍后重试");
        }
    }

    /**
     * Books the given vehicle id with isopen set to "1"; the reply goes to parseOrder.
     */
    private void OrderIt(String vid) {
        if (!NetWorkHelper.isNetworkAvailable(mContext)) {
            Utils.toast(mContext, "没有检测到网络");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("VehicleID", vid);
        params.put("isopen", "1");
        new AsyncHttpClient(makeorder, new AsyncHttpClient.PostRunnable() {

            @Override
            public void run(JSONObject result) {
                parseOrder(result);
            }

        }).execute(params);
    }

    /**
     * As in parseChargingPointInfo, message is read before state, so a reply lacking it falls into
     * the JSONException toast.
     */
    private void parseOrder(JSONObject result) {
        if (result != null) {
            try {
                String state = result.getString("state");
                String message = result.getString("message");
                if ("success".equals(state)) {
                    Utils.toast(mContext, message);
                    // The map child's receiver listens for this action through the filter
                    // registered in showContent.
                    mContext.sendBroadcast(new Intent(MapFragment.BROADCAST_ACTION_ORDERCAR_SUCC));
                    Intent it = new Intent(mContext, MyBookingCarActivity.class);
                    startActivity(it);
                } else if ("faild".equals(state)) {
                    Utils.toast(mContext, message);
                } else if ("login".equals(state)) {
                    Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
                    Intent it = new Intent(mContext, LoginActivity.class);
                    // onActivityResult books scanCodeString again when the login returns 834.
                    startActivityForResult(it, 837);
                }
            } catch (JSONException e) {
                Utils.toast(mContext, "解析数据异常");
                e.printStackTrace();
            }
        } else {
            Utils.toast(mContext, "网络数据异常,请稍后重试");
        }
    }

    private static final String return_car_url = "ReturnVehicle";

    /**
     * On success the return-car broadcast, which resets the scan button to scan mode, is sent before
     * orderinfo is read. If orderinfo is missing, those steps have already happened and only the
     * parse-error toast follows.
     */
    private void returnCar() {
        if (!NetWorkHelper.isNetworkAvailable(mContext)) {
            Utils.toast(mContext, "没有检测到网络");
            return;
        }
        // Posts ReturnVehicle with no parameters; the callback below branches on state as the
        // other parsers do.
        new AsyncHttpClient(return_car_url, new AsyncHttpClient.PostRunnable() {

            @Override
            public void run(JSONObject result) {
                if (result != null) {
                    try {
                        String state = result.getString("state");
                        if ("success".equals(state)) {
                            Utils.toast(mContext, "还车成功，谢谢使用");
                            mContext.sendBroadcast(new Intent(MapFragment.BroadCast_Action_RETURN_CAR_SUCCESS));
                            showCommentsDialog(result.getJSONObject("content").getJSONObject("orderinfo"));
                        } else if ("faild".equals(state)) {
                            Utils.toast(mContext, result.getString("message"));
                        } else if ("login".equals(state)) {
                            Utils.toast(mContext, "您的账号已在其他终端登陆，请重新登陆");
                        }
                    } catch (JSONException e) {
                        Utils.toast(mContext, "解析数据异常");
                        e.printStackTrace();
                    }

                } else {
                    Utils.toast(mContext, "网络数据异常");
                }

            }

        }).execute();
    }

    /**
     * Reads vehicleid, settlementmoney, mileage and minutes as strings; if any is missing the
     * JSONException is only printed and no dialog or toast appears.
     */
    protected void showCommentsDialog(JSONObject content) {
        try {
            final String vid = content.getString("vehicleid");
            String costMoney = content.getString("settlementmoney");
            String mileage = content.getString("mileage");
            String Minutes = content.getString("minutes");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // The message puts mileage, then minutes, then settlementmoney into its sentence; for
            // example 12, 35 and 20 give 12 km, 35 minutes and a cost of 20.
            builder.setMessage("您本次用车行驶" + mileage + "公里，历时" + Minutes + "分钟，共花费" + costMoney + "元");
            // The empty handler means this button only closes the dialog, which AlertDialog does
            // by default.
            builder.setNegativeButton("放弃评论", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            }).setPositiveButton("立即评论", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent it = new Intent(mContext,CarCommentActivity.class);
                    // The vehicle id from the order info is passed as "vid" so the comment screen
                    // knows which car is being rated.
                    it.putExtra("vid", vid);
                    startActivity(it);
                }
            });
            builder.create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver exists only if showContent built the map child.
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }

        // Interrupting breaks the loop through the InterruptedException from sleep; if it arrives
        // between sleeps, the flag stays set and the next sleep throws at once.
        mFreshThread.interrupt();
    }

    // every 30 seconds asks the map to refresh nearby cars while that page is in front
    private Thread mFreshThread = new Thread() {

        @Override
        public void run() {
            while (true) {
                try {
                    sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // Skips the broadcast unless this fragment is resumed, the nearby-car page is
                // selected, MainActivity reports the home screen in front and the map child
                // exists.
                if (!isfront || mPage != Page.NEAR_CAR || !MainActivity.ishomefront || mapfragment == null) {
                    continue;
                }
                // Broadcast through the context, so the map fragment's receiver does the refresh
                // rather than this thread.
                mContext.sendBroadcast(new Intent(Broadcast_Refresh_Near_Car));
            }
        }

    };

    @Override
    public void onResume() {
        // Set before super so the refresh thread sees the new state as early as possible.
        isfront = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isfront = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

}
