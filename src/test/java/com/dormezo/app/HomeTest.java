/*
 * Exercises the home screen: near cars and charging points as map markers and list rows, their
 * popups, the booked car's popup commands, place search, re-centring, the slide menus, and reloads
 * on broadcasts. post() changes the stub server's state directly, so a car can be booked or
 * returned without going through the app. homeIntent() runs only the splash, which lets a test
 * build MainActivity through its own controller and then pause, stop or restart it.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.dormezo.app.codescan.CodeScanActivity;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.slideview.fragment.HomeFragment;
import com.dormezo.app.ui.*;
import com.dormezo.app.utils.SPF;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {

	private static MapView map(MainActivity a) {
		return (MapView) a.findViewById(R.id.bmapView);
	}

	private static int markers(MainActivity a) {
		// The map view holds two children that are not markers; for example, 3 near cars give 5
		// children and markers() returns 3.
		return map(a).getChildCount() - 2;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String poiId(Intent it) {
		return ((Poi) it.getSerializableExtra("poi")).getId();
	}

	private View clickMarker(MainActivity main) {
		// Child 2 is the first marker, and idling lets its popup show before it is read.
		map(main).getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf((Application) app).getLatestPopupWindow().getContentView();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(d).getMessage().toString();
	}

	private Intent homeIntent() {
		// Same start as startApp(), but without waiting for the home screen's requests; it returns
		// the intent so the caller builds the home activity itself.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return started(splash, MainActivity.class);
	}

	/**
	 * Sends a UTF-8 form body, requires status 200, and reads the whole reply so the change has
	 * taken effect before the test goes on.
	 */
	private void post(String endpoint, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		c.getInputStream().readAllBytes();
	}

	@Test
	public void nearCarsOnMapWithAddress() {
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				location(39.9268, 116.4151));
		MainActivity main = startApp();
		assertEquals("共找到:3条数据", toast());
		assertEquals(3, markers(main));
		// The fix is stored in SPF as a string.
		assertEquals("39.9268", SPF.getLatitude());
		waitUntil("address", () -> text(main.findViewById(R.id.current_address)).length() > 0);
		assertEquals("东城区美术馆东街20号附近", text(main.findViewById(R.id.current_address)));
		Object home = main.getFragmentManager().findFragmentById(R.id.content_frame);
		// Reads the private fields mapfragment and mLocClient by reflection, to check that
		// location updates stop after the first fix.
		LocationClient gps = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "mapfragment"), "mLocClient");
		assertFalse("location keeps running after the fix", gps.isStarted());
	}

	@Test
	public void chargingPointPageAndItsPopup() {
		MainActivity main = startApp();
		click(main, R.id.menu_charging_point);
		waitForToast("共找到:2条数据");
		assertEquals("附近充电桩", text(main.findViewById(R.id.tv_load_course)));
		assertEquals(2, markers(main));
		View pop = clickMarker(main);
		assertEquals("王府井充电站", text(pop.findViewById(R.id.service_name)));
		pop.performClick();
		assertEquals("P2001", poiId(started(main, MyChargingPointActivity.class)));
	}

	@Test
	public void listShowsCarsAndRowOpensDetails() {
		MainActivity main = startApp();
		click(main, R.id.list_map_switcher);
		ListView list = (ListView) main.findViewById(R.id.common_listview);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.tv_no_data).getVisibility());
		// getView builds row 1 on its own. It is then clicked as position 1 with id 1, which is
		// the car V1002.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("蓝色电动小车", text(row.findViewById(R.id.car_name)));
		list.performItemClick(row, 1, 1);
		assertEquals("V1002", poiId(started(main, NearCarDetailsActivity.class)));
		click(main, R.id.menu_charging_point);
		// Switching to points reloads the same list with the 2 points.
		waitUntil("points listed", () -> list.getAdapter().getCount() == 2);
		assertEquals("王府井充电站", ((Poi) list.getAdapter().getItem(0)).getName());
		assertEquals(View.GONE, main.findViewById(R.id.tv_no_data).getVisibility());
	}

	@Test
	public void carPopupShowsDataAndOrderOpensDetails() {
		MainActivity main = startApp();
		View pop = clickMarker(main);
		assertEquals("白色电动轿车", text(pop.findViewById(R.id.car_name)));
		assertEquals("0.5元/分钟", text(pop.findViewById(R.id.car_price)));
		assertEquals("东城区东长安街1号", text(pop.findViewById(R.id.car_address)));
		// For a car that is not booked, the start button stays hidden and the order button opens
		// the details.
		assertEquals(View.GONE, pop.findViewById(R.id.btn_start).getVisibility());
		pop.findViewById(R.id.btn_order).performClick();
		assertEquals("V1001", poiId(started(main, NearCarDetailsActivity.class)));
	}

	@Test
	public void bookedCarPopupSendsCommandsAndReturnAsksComment() throws Exception {
		login();
		// Books V1001 for U1001 on the stub before the app starts, so the home screen finds the
		// booking and tags the scan button "1".
		post("UserOrderVehicle", "UserID=U1001&VehicleID=V1001");
		MainActivity main = startApp();
		assertEquals("1", main.findViewById(R.id.menu_scan_car).getTag());
		View pop = clickMarker(main);
		// The booked car's buttons appear only after the popup's data has loaded.
		waitUntil("booked car buttons", () -> pop.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pop.findViewById(R.id.btn_order).getVisibility());
		// The first pause hits a car that is already locked, and the stub says so.
		pop.findViewById(R.id.btn_pause).performClick();
		waitForToast("车辆已锁车");
		pop.findViewById(R.id.btn_start).performClick();
		waitForToast("开锁成功，欢迎使用");
		pop.findViewById(R.id.btn_pause).performClick();
		waitForToast("锁车成功");
		pop.findViewById(R.id.btn_stop).performClick();
		waitForToast("还车成功，谢谢使用");
		assertTrue(dialogMessage().startsWith("您本次用车行驶"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("V1001", started(main, CarCommentActivity.class).getStringExtra("vid"));
		click(main, R.id.menu_scan_car);
		started(main, CodeScanActivity.class);
	}

	@Test
	public void searchedPlaceRecentresAndReloads() {
		// Suggestions are read from the same stub data file.
		SuggestionSearch.setPlacesFile("stubs/server/data.json");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, homeIntent()).setup();
		MainActivity main = home.get();
		waitForToast("共找到:3条数据");
		click(main, R.id.current_address);
		Intent it = started(main, SearchPoiActivity.class);
		// Pausing and stopping home mirrors the search screen covering it; restart and resume
		// later let it act on the delivered result.
		home.pause().stop();
		SearchPoiActivity search = open(SearchPoiActivity.class, it);
		((EditText) search.findViewById(R.id.searchkey)).setText("天安门");
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) search.findViewById(R.id.match_list);
		assertEquals("天安门广场", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		shadowOf(main).receiveResult(it, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		home.restart().resume();
		HomeFragment hf = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		// Near the searched place there are 4 cars, with V1002 first.
		waitUntil("cars near the place", () -> markers(main) == 4 && "V1002".equals(hf.NearCar.get(0).getId()));
		LatLng at = map(main).getMap().getMapStatus().target;
		assertEquals(39.9055, at.latitude, 1e-9);
		assertEquals(116.3976, at.longitude, 1e-9);
		assertEquals("天安门广场", text(main.findViewById(R.id.current_address)));
	}

	@Test
	public void locateRecentresOnDevice() {
		MainActivity main = startApp();
		BaiduMap m = map(main).getMap();
		// Moves the map away; the locate button must bring it back exactly to the device fix
		// 39.915,116.404.
		m.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(39.93, 116.42), 15));
		click(main, R.id.location);
		waitUntil("map on device", () -> m.getMapStatus().target.latitude == 39.915
				&& m.getMapStatus().target.longitude == 116.404);
	}

	@Test
	public void slideMenusOpenScreensAndLogout() {
		login();
		MainActivity main = startApp();
		View left = main.slideMenu.getMenu(), right = main.slideMenu.getSecondaryMenu();
		click(main, R.id.ib_menu_left);
		assertEquals(View.VISIBLE, left.getVisibility());
		click(main, R.id.ib_menu_left);
		assertEquals(View.GONE, left.getVisibility());
		int[] ids = { R.id.ll_money, R.id.ll_car_history, R.id.ll_address, R.id.ll_financial_information,
				R.id.ll_raise_mycar };
		Class<?>[] screens = { RechargeActivity.class, UserCarHistoryActivity.class, NomalAddressActivity.class,
				MyFinancialActivity.class, MyBookingCarActivity.class };
		// The menu is opened again for each entry, because clicking an entry closes it.
		for (int i = 0; i < ids.length; i++) {
			click(main, R.id.ib_menu_left);
			left.findViewById(ids[i]).performClick();
			started(main, screens[i]);
			assertEquals(View.GONE, left.getVisibility());
		}
		click(main, R.id.ib_menu_right);
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals("13800138000", text(right.findViewById(R.id.tv_login_state)));
		right.findViewById(R.id.ll_login).performClick();
		started(main, LoginActivity.class);
		click(main, R.id.ib_menu_right);
		right.findViewById(R.id.ll_logout).performClick();
		assertFalse(SPF.isLogin());
		assertEquals("未登录", text(right.findViewById(R.id.tv_login_state)));
	}

	@Test
	public void orderReturnAndRefreshBroadcastsReloadMarkers() throws Exception {
		MainActivity main = startApp();
		// Booking V1001 on the stub removes it from the map, so 3 markers become 2 after the order
		// broadcast. Returning restores 3, and booking V1002 gives 2 again after the refresh
		// broadcast.
		post("UserOrderVehicle", "UserID=U1001&VehicleID=V1001");
		app.sendBroadcast(new Intent(MapFragment.BROADCAST_ACTION_ORDERCAR_SUCC));
		waitUntil("reload after order", () -> markers(main) == 2);
		post("ReturnVehicle", "UserID=U1001");
		app.sendBroadcast(new Intent(MapFragment.BroadCast_Action_RETURN_CAR_SUCCESS));
		waitUntil("reload after return", () -> markers(main) == 3);
		post("UserOrderVehicle", "UserID=U1001&VehicleID=V1002");
		app.sendBroadcast(new Intent(HomeFragment.Broadcast_Refresh_Near_Car));
		waitUntil("refresh", () -> markers(main) == 2);
	}

	@Test
	public void carsReloadedOnThePointsPageLeaveItsMarkers() throws Exception {
		// Booked before the home screen starts, so only 2 cars load.
		post("UserOrderVehicle", "UserID=U1001&VehicleID=V1001");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, homeIntent()).setup();
		MainActivity main = c.get();
		HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
		waitUntil("near cars", () -> home.NearCar.size() == 2);
		click(main, R.id.menu_charging_point);
		waitUntil("points", () -> markers(main) == 2 && home.NearChargingPoint.size() == 2);
		post("ReturnVehicle", "UserID=U1001");
		app.sendBroadcast(new Intent(MapFragment.BroadCast_Action_RETURN_CAR_SUCCESS));
		// The return broadcast reloads the fragment's car list to 3 while the points page is
		// showing.
		waitUntil("cars reloaded", () -> home.NearCar.size() == 3);
		c.pause().resume();
		// After pause and resume, the map still shows the 2 points and not the reloaded cars.
		assertEquals(2, markers(main));
	}

	@Test
	public void scanButtonFollowsTheBookingAndReturnsTheCar() throws Exception {
		login();
		MainActivity main = startApp();
		clickMarker(main).findViewById(R.id.btn_order).performClick();
		NearCarDetailsActivity d = open(NearCarDetailsActivity.class, started(main, NearCarDetailsActivity.class));
		waitUntil("details", () -> d.findViewById(R.id.car_detail_container).isShown());
		click(d, R.id.detail_make_oder);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("预约成功");
		started(d, MyBookingCarActivity.class);
		TextView scan = (TextView) main.findViewById(R.id.menu_scan_car);
		assertEquals("1", scan.getTag());
		assertEquals("扫码还车", text(scan));
		// While a car is booked, the scan button returns it without starting any screen. It then
		// clears the tag, restores the label and shows the trip summary.
		scan.performClick();
		waitUntil("returned", () -> ShadowToast.showedToast("还车成功，谢谢使用"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(scan.getTag());
		assertEquals("扫码用车", text(scan));
		assertTrue(dialogMessage().startsWith("您本次用车行驶"));
		waitUntil("returned car on the map", () -> markers(main) == 3);
		click(main, R.id.menu_scan_car);
		started(main, CodeScanActivity.class);
	}

	@Test
	public void noBookingShowsFaildMessageAndScanOpensScanner() {
		login();
		MainActivity main = startApp();
		// Logged in with no booking, the start shows this toast and the scan button opens the
		// scanner.
		assertTrue(ShadowToast.showedToast("您当前没有预约车辆"));
		click(main, R.id.menu_scan_car);
		started(main, CodeScanActivity.class);
	}

	@Test
	public void noNetworkToastsAndEmptyListShowsNoData() {
		// With no active network the home screen toasts, loads no markers, and the list shows its
		// empty view.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity main = open(MainActivity.class, homeIntent());
		waitForToast("没有检测到网络");
		assertEquals(0, markers(main));
		click(main, R.id.list_map_switcher);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_data).getVisibility());
	}
}
