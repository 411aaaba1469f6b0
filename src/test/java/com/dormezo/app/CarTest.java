/*
 * Drives the car rental flows under Robolectric against the stub server that AppTestBase starts:
 * the nearest car's marker and popup, the details screen, booking, the booked-car screen and its
 * commands, return, comment, trace, navigation and re-login. The helpers build on each other.
 * details() starts the app and opens the first car's details. booked() logs in, books through
 * details() and opens the booked screen. returned() waits for the return toast. Every step waits
 * on a toast or on view state, because the app's requests answer on other threads and only then
 * post to the main looper.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.dormezo.app.codescan.CodeScanActivity;
import com.dormezo.app.ui.CarCommentActivity;
import com.dormezo.app.ui.LoginActivity;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.MyBookingCarActivity;
import com.dormezo.app.ui.NavigatorActivity;
import com.dormezo.app.ui.NearCarDetailsActivity;
import com.dormezo.app.ui.OrderInfoActivity;
import com.dormezo.app.ui.RoutePlanActivity;
import com.dormezo.app.ui.UserCarHistoryActivity;
import com.dormezo.app.ui.VehicleTraceActivity;
import com.dormezo.app.utils.SPF;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CarTest extends AppTestBase {
	/**
	 * Set by details() or directly by a test; the return tests later click the home screen's scan
	 * button through it, so it must be assigned before those steps.
	 */
	private MainActivity main;

	/**
	 * Casts without a check; an id that is missing or is not a TextView fails with an exception,
	 * not with an assertion message.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only the most recent AlertDialog shown anywhere in the app, so callers depend on the dialog
	 * they want being the last one opened.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the selector, then chooses the zero-based list item in the dialog it opened; idling
	 * the looper lets the item's handler update the screen before the caller reads it.
	 */
	private static void pick(Activity a, int id, int item) {
		click(a, id);
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Takes one of the DialogInterface button constants, such as BUTTON_POSITIVE, and clicks it on
	 * the latest dialog.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Home screen, the nearest car's marker, then the popup's button; the details loaded. */
	private NearCarDetailsActivity details(int button) {
		// Child 2 of the map view is the first car's marker; HomeTest counts markers as the
		// children after the first two. The popup is read from the application shadow, and the
		// button id chooses which popup action opens the details.
		main = startApp();
		((MapView) main.findViewById(R.id.bmapView)).getChildAt(2).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pw.getContentView().findViewById(button).performClick();
		NearCarDetailsActivity d = open(NearCarDetailsActivity.class, started(main, NearCarDetailsActivity.class));
		// The container becomes visible only once the details request has answered.
		waitUntil("details", () -> d.findViewById(R.id.car_detail_container).getVisibility() == View.VISIBLE);
		return d;
	}

	/** Logged in, books the nearest car (3 days when day, else by the minute) and opens the booked car. */
	private MyBookingCarActivity booked(boolean day) {
		// Logging in first keeps the booking click from opening LoginActivity, which
		// bookingAsksForDurationAndLoginThenBooks shows happens without a login.
		login();
		NearCarDetailsActivity d = details(R.id.btn_order);
		// Item 1 of the rent type list is day rental and item 2 of the time list is 3 days; when
		// day is false nothing is picked, and the screen keeps the 0.5元/分钟 price shown in
		// detailsShowTheServersCar.
		if (day) {
			pick(d, R.id.btn_renttype_select, 1);
			pick(d, R.id.btn_renttime_select, 2);
		}
		click(d, R.id.detail_make_oder);
		// Confirms the booking; the request then answers off the main thread, so the success toast
		// is awaited rather than read at once.
		press(DialogInterface.BUTTON_POSITIVE);
		waitForToast("预约成功");
		MyBookingCarActivity b = open(MyBookingCarActivity.class, started(d, MyBookingCarActivity.class));
		// The state line begins with 已连接 only after the booked car's data has loaded.
		waitUntil("booked car", () -> text(b, R.id.state).startsWith("已连接"));
		return b;
	}

	/** Waits for the return's toast, which a poll answered just after it may cover. */
	private static void returned() {
		// ShadowToast.showedToast searches every toast shown so far, not only the latest, so the
		// check still passes when a later toast follows.
		waitUntil("return", () -> ShadowToast.showedToast("还车成功，谢谢使用"));
	}

	@Test
	public void detailsShowTheServersCar() {
		NearCarDetailsActivity d = details(R.id.rl_info);
		assertEquals("0.5元/分钟", text(d, R.id.detail_price));
		assertEquals("0.31Km", text(d, R.id.detail_distance));
		assertEquals("150Km", text(d, R.id.detail_max_trace));
		assertEquals("86", text(d, R.id.detail_power_available));
		assertEquals("东城区东长安街1号", text(d, R.id.detail_address));
		// The stub's car V1001 has two pictures.
		assertEquals(2, ((ViewPager) d.findViewById(R.id.detail_pic_pager)).getAdapter().getCount());
		// The three web views and page kinds are paired by index. For example, detail_price_info
		// must have loaded server.url() + "page/V1001/price".
		int[] views = { R.id.detail_info, R.id.detail_price_info, R.id.detail_knows_info };
		String[] kinds = { "remark", "price", "transport" };
		for (int i = 0; i < 3; i++)
			assertEquals(server.url() + "page/V1001/" + kinds[i],
					shadowOf((WebView) d.findViewById(views[i])).getLastLoadedUrl());
	}

	@Test
	public void failedDetailsShowRetryWhoseRefreshLoads() {
		main = startApp();
		// Breaking the URL only after startApp lets the home screen load, so only the details
		// request fails and the retry view appears.
		SPF.setServerUrl(server.url() + "missing/");
		((MapView) main.findViewById(R.id.bmapView)).getChildAt(2).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_info).performClick();
		NearCarDetailsActivity d = open(NearCarDetailsActivity.class, started(main, NearCarDetailsActivity.class));
		waitUntil("retry view", () -> d.findViewById(R.id.btn_refresh).isShown());
		assertEquals(View.GONE, d.findViewById(R.id.car_detail_container).getVisibility());
		// The URL is restored before refresh so the retried request succeeds; the container then
		// shows and the retry button hides.
		SPF.setServerUrl(server.url());
		click(d, R.id.btn_refresh);
		waitUntil("details", () -> d.findViewById(R.id.car_detail_container).isShown());
		assertFalse(d.findViewById(R.id.btn_refresh).isShown());
	}

	@Test
	public void dayRentalForThreeDaysShowsUnitPriceAndTotal() {
		NearCarDetailsActivity d = details(R.id.btn_order);
		// The duration selector stays hidden until day rental is picked.
		assertEquals(View.GONE, d.findViewById(R.id.btn_renttime_select).getVisibility());
		pick(d, R.id.btn_renttype_select, 1);
		assertEquals("按天租用", text(d, R.id.tv_renttype));
		// The day price of 120.00 times the 3 days picked gives the 360.00 total.
		assertEquals("每天计费标准:120.00元", text(d, R.id.tv_price_lable));
		pick(d, R.id.btn_renttime_select, 2);
		assertEquals("选择的租用时长为：3天", text(d, R.id.tv_renttime));
		assertEquals("共需360.00元", text(d, R.id.tv_price));
	}

	@Test
	public void bookingAsksForDurationAndLoginThenBooks() {
		// No login here, so the booking click opens LoginActivity for a result with request code
		// 833 instead of booking.
		NearCarDetailsActivity d = details(R.id.btn_order);
		pick(d, R.id.btn_renttype_select, 1);
		click(d, R.id.detail_make_oder);
		ShadowActivity.IntentForResult login = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(833, login.requestCode);
		login();
		// Result code 834 is what LoginActivity sets after a successful login, as
		// loginWithTheServersCode asserts. After the login, the screen checks its input again and
		// asks for a duration, because none was picked yet.
		shadowOf(d).receiveResult(login.intent, 834, null);
		assertEquals("您还未选择约车租用时长，请先选择租用时长后再进行约车", toast());
		pick(d, R.id.btn_renttime_select, 2);
		click(d, R.id.detail_make_oder);
		press(DialogInterface.BUTTON_POSITIVE);
		waitForToast("预约成功");
		started(d, MyBookingCarActivity.class);
		// The details screen finishes once the booking succeeds and the booked screen starts.
		assertTrue(d.isFinishing());
	}

	@Test
	public void loginWithTheServersCode() {
		main = startApp();
		click(main, R.id.ll_login);
		LoginActivity l = open(LoginActivity.class, started(main, LoginActivity.class));
		// An empty phone number, a 10-digit number and a missing code are each refused by a toast.
		// lastCode is still null afterwards, so none of these clicks reached the server.
		click(l, R.id.bt_getcode);
		assertEquals("请输入手机号", toast());
		((TextView) l.findViewById(R.id.et_userphone)).setText("1380013800");
		click(l, R.id.bt_getcode);
		assertEquals("请输入正确的手机号", toast());
		((TextView) l.findViewById(R.id.et_userphone)).setText("13800138000");
		click(l, R.id.bt_submit);
		assertEquals("请输入验证码", toast());
		assertNull(server.lastCode("13800138000"));
		click(l, R.id.bt_getcode);
		waitForToast("验证码已发送");
		((TextView) l.findViewById(R.id.et_code)).setText(server.lastCode("13800138000"));
		click(l, R.id.bt_submit);
		// Login answers off the main thread; it stores the user U1001 and ends the screen with
		// result 834.
		waitUntil("login", l::isFinishing);
		assertEquals("U1001", SPF.getUserId());
		assertEquals(834, shadowOf(l).getResultCode());
	}

	@Test
	public void bookedCarShowsPollsAndTakesCommands() {
		// These values come from the stub's first poll: speed 0, 0.00Km travelled and 0 minutes
		// waited.
		MyBookingCarActivity b = booked(false);
		assertEquals("已连接-白色电动轿车-EV-200", text(b, R.id.state));
		assertEquals("0", text(b, R.id.tv_speed));
		assertEquals("150Km", text(b, R.id.tv_max_trace));
		assertEquals("0.00Km", text(b, R.id.tv_cur_distance));
		assertEquals("0分钟", text(b, R.id.tv_wait_time));
		assertEquals("车辆地址：东城区东长安街1号", text(b, R.id.address));
		// The battery view keeps its level in a private power field, which is read by reflection.
		assertEquals(86, (int) ReflectionHelpers.getField(b.findViewById(R.id.iv_power), "power"));
		click(b, R.id.booking_unlocking);
		waitForToast("开锁成功，欢迎使用");
		// A poll after unlocking reports speed 30, which shows that polling goes on after the
		// first answer.
		waitUntil("next poll", () -> text(b, R.id.tv_speed).equals("30"));
		// The find-car and report-fault buttons are checked by the door toasts they produce.
		click(b, R.id.booking_findindcar);
		waitForToast("车辆开门成功");
		click(b, R.id.booking_report_fault);
		waitForToast("车辆关门成功");
		click(b, R.id.booking_locking);
		waitForToast("锁车成功");
	}

	@Test
	public void bookedCarFromMenuBeforeItLoadsAsksToWait() {
		login();
		main = startApp();
		main.slideMenu.showMenu();
		click(main, R.id.ll_raise_mycar);
		// The URL is broken after the menu click but before the booked screen is built, so only
		// that screen's load fails.
		SPF.setServerUrl(server.url() + "missing/");
		MyBookingCarActivity b = open(MyBookingCarActivity.class, started(main, MyBookingCarActivity.class));
		waitForToast("网络数据异常");
		// Every action that needs the car's data refuses with the same toast and starts nothing.
		// The reset makes sure the toast that is read comes from this click.
		for (int id : new int[] { R.id.booking_return_car, R.id.vehicle_trace_car, R.id.vehicl_nav, R.id.gotothisplace }) {
			ShadowToast.reset();
			click(b, id);
			assertEquals("未获取到车辆信息", toast());
			assertNull(shadowOf(b).getNextStartedActivity());
		}
	}

	@Test
	public void dayRentalAsksBeforeReturnThenShowsTrip() {
		MyBookingCarActivity b = booked(true);
		click(b, R.id.booking_return_car);
		// Day rentals ask for confirmation before the return request is sent.
		assertEquals("此订单为按天租用,是否确认要进行还车操作", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		returned();
		// The trip summary charges the 360.00 day total, that is 3 days at 120.00, rather than a
		// per-minute amount.
		assertEquals("您本次用车行驶0.00公里，历时1分钟，共花费360.00元", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the summary opens the comment screen for V1001 and finishes the booked
		// screen.
		assertEquals("V1001", started(b, CarCommentActivity.class).getStringExtra("vid"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void minuteRentalReturnsAtOnceAndIsCommented() {
		MyBookingCarActivity b = booked(false);
		// main is still alive behind the booked screen, and the booking has changed its scan
		// button label.
		assertEquals("扫码还车", text(main, R.id.menu_scan_car));
		// A per-minute rental returns without a confirm dialog.
		click(b, R.id.booking_return_car);
		returned();
		// After the return the scan button opens the scanner again. The trip summary is still the
		// latest dialog, and pressing it starts the comment screen from the booked screen.
		click(main, R.id.menu_scan_car);
		started(main, CodeScanActivity.class);
		press(DialogInterface.BUTTON_POSITIVE);
		CarCommentActivity c = open(CarCommentActivity.class, started(b, CarCommentActivity.class));
		// An empty comment is refused; showedToast is used because another toast may already have
		// followed.
		click(c, R.id.btn_right1);
		assertTrue(ShadowToast.showedToast("请输入评论内容"));
		((TextView) c.findViewById(R.id.et_comment)).setText("车很干净");
		click(c, R.id.btn_right1);
		waitForToast("评论成功");
		assertTrue(c.isFinishing());
	}

	/**
	 * Checks the vehicle and order extras, then opens the trace screen. It waits for 4 map
	 * children, which is 2 beyond the 2 children that are not markers, and expects the map's
	 * private overlays list to hold 3 entries.
	 */
	private void assertTraceDrawn(Intent it, String order) {
		assertEquals("V1001", it.getStringExtra("vehicleId"));
		assertEquals(order, it.getStringExtra("orderId"));
		VehicleTraceActivity t = open(VehicleTraceActivity.class, it);
		MapView map = t.findViewById(R.id.bmapView);
		waitUntil("trace", () -> map.getChildCount() == 4);
		assertEquals(3, ((java.util.List<?>) ReflectionHelpers.getField(map.getMap(), "overlays")).size());
	}

	@Test
	public void traceFromBookedCarAndFromOrder() {
		MyBookingCarActivity b = booked(false);
		click(b, R.id.vehicle_trace_car);
		// Traces order O1 from the booked screen first, then again from the only history entry
		// after the car is returned.
		assertTraceDrawn(started(b, VehicleTraceActivity.class), "O1");
		click(b, R.id.booking_return_car);
		returned();
		click(main, R.id.ll_car_history);
		UserCarHistoryActivity h = open(UserCarHistoryActivity.class, started(main, UserCarHistoryActivity.class));
		ListView lv = h.findViewById(R.id.lv_car_order_history);
		waitUntil("orders", () -> lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		OrderInfoActivity o = open(OrderInfoActivity.class, started(h, OrderInfoActivity.class));
		click(o, R.id.vehicle_trace);
		assertTraceDrawn(started(o, VehicleTraceActivity.class), "O1");
	}

	@Test
	public void navAppsGetTheDevicePositionAsStart() {
		MyBookingCarActivity b = booked(false);
		// With neither map app installed, each choice opens the app store page for that app's
		// package.
		click(b, R.id.vehicl_nav);
		AlertDialog d = dialog();
		d.findViewById(R.id.tv_baidumap).performClick();
		assertEquals("market://details?id=com.baidu.BaiduMap", shadowOf(b).getNextStartedActivity().getDataString());
		d.findViewById(R.id.tv_gaode_map).performClick();
		assertEquals("market://details?id=com.autonavi.minimap", shadowOf(b).getNextStartedActivity().getDataString());
		// Installing both packages in the shadow package manager makes the same choices launch the
		// apps directly.
		for (String p : new String[] { "com.baidu.BaiduMap", "com.autonavi.minimap" }) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = p;
			shadowOf(b.getPackageManager()).installPackage(pi);
		}
		d.findViewById(R.id.tv_baidumap).performClick();
		Intent baidu = shadowOf(b).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", baidu.getPackage());
		// Baidu's route starts at the device fix set in AppTestBase, 39.915,116.404.
		assertTrue(baidu.getDataString(), baidu.getDataString().contains("origin=latlng:39.915,116.404|"));
		d.findViewById(R.id.tv_gaode_map).performClick();
		String amap = shadowOf(b).getNextStartedActivity().getDataString();
		// The Amap start is checked only to two decimal places.
		assertTrue(amap, amap.startsWith("androidamap://route?") && amap.contains("&slat=39.90") && amap.contains("&slon=116.39"));
	}

	@Test
	public void routePlanStartsNavigationForEachPreference() {
		NearCarDetailsActivity d = details(R.id.btn_order);
		// Tapping the distance opens route planning toward the car.
		click(d, R.id.detail_distance);
		RoutePlanActivity r = open(RoutePlanActivity.class, started(d, RoutePlanActivity.class));
		MapView map = (MapView) ((ViewGroup) r.findViewById(R.id.mapview_layout)).getChildAt(0);
		waitUntil("markers", () -> map.getChildCount() == 4);
		// The map centres between the device and the car. The expected latitude is (39.915 +
		// 39.9172) / 2 = 39.9161, allowed to differ by up to 1e-4.
		assertEquals((39.915 + 39.9172) / 2, map.getMap().getMapStatus().target.latitude, 1e-4);
		int[] ids = { R.id.tv_recomment, R.id.tv_avoid, R.id.tv_min_distance, R.id.tv_min_time, R.id.tv_min_money };
		String[] names = { "推荐", "躲避拥堵", "距离最短", "时间最短", "少收费" };
		// ids and names are paired by index. Each button starts NavigatorActivity with a
		// routePlanNode extra, and the first child of the guide shows that button's preference
		// name.
		for (int i = 0; i < ids.length; i++) {
			click(r, ids[i]);
			Intent it = started(r, NavigatorActivity.class);
			assertTrue(it.hasExtra("routePlanNode"));
			NavigatorActivity n = open(NavigatorActivity.class, it);
			ViewGroup guide = (ViewGroup) ((ViewGroup) n.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("路线偏好：" + names[i], ((TextView) guide.getChildAt(0)).getText().toString());
		}
		// Back finishes route planning and starts nothing.
		click(r, R.id.btn_back);
		assertTrue(r.isFinishing());
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	/** The login the screen asked for with this request code, after which the user is logged in again. */
	private Intent relogin(Activity a, int code) {
		// The login is requested only after the server has answered, so startedForResult polls for
		// it; the returned intent is what the test passes back as the result.
		Intent it = startedForResult(a, LoginActivity.class, code).intent;
		assertEquals("您的账号已在其他终端登陆，请重新登陆", toast());
		login();
		return it;
	}

	@Test
	public void reloginRepeatsTheBookingAndTheCommand() {
		// With U9 stored, the booking answer leads to a re-login request with code 837 instead of
		// a booking.
		SPF.setUserId("U9");
		NearCarDetailsActivity d = details(R.id.btn_order);
		click(d, R.id.detail_make_oder);
		press(DialogInterface.BUTTON_POSITIVE);
		// Returning 834 after login() repeats the booking without another click.
		shadowOf(d).receiveResult(relogin(d, 837), 834, null);
		waitForToast("预约成功");
		MyBookingCarActivity b = open(MyBookingCarActivity.class, started(d, MyBookingCarActivity.class));
		waitUntil("booked car", () -> text(b, R.id.state).startsWith("已连接"));
		// Logging out before each command makes that command ask for re-login with its own request
		// code. The result then repeats the command.
		SPF.logout();
		click(b, R.id.booking_unlocking);
		shadowOf(b).receiveResult(relogin(b, 1299), 834, null);
		waitForToast("开锁成功，欢迎使用");
		SPF.logout();
		click(b, R.id.booking_findindcar);
		shadowOf(b).receiveResult(relogin(b, MyBookingCarActivity.RequestCode_DoorOpen_Relogin), 834, null);
		waitForToast("车辆开门成功");
		SPF.logout();
		click(b, R.id.booking_report_fault);
		shadowOf(b).receiveResult(relogin(b, MyBookingCarActivity.RequestCode_DoorClose_Relogin), 834, null);
		waitForToast("车辆关门成功");
		// Locking runs while still logged in, so it succeeds without a re-login.
		click(b, R.id.booking_locking);
		waitForToast("锁车成功");
	}
}
