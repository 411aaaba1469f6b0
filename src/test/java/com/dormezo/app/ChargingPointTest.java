/*
 * Covers the charging point screens. A point screen can be reached three ways: the map marker's
 * popup, a row of the list view, or a scanned code handed back to the home screen. Each of those
 * paths ends in point(), which opens the activity that the home screen started and waits for its
 * data. The tests then check the shown fields, start and end charging against the state the stub
 * keeps, re-login, the screen before its data loads, navigation and the station details screen.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.slideview.fragment.HomeFragment;
import com.dormezo.app.ui.ChargingAndMaintanceStationDetailsActivity;
import com.dormezo.app.ui.LoginActivity;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.MyChargingPointActivity;
import com.dormezo.app.ui.RoutePlanActivity;
import com.dormezo.app.utils.SPF;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChargingPointTest extends AppTestBase {
	/**
	 * Set by chargingPage() or fromScan(); point() reads the started intent from it, so one of
	 * those must run first.
	 */
	private MainActivity main;

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void chargingPage() {
		main = startApp();
		click(main, R.id.menu_charging_point);
		// The toast reports the stub's two points and marks the end of the page load.
		waitForToast("共找到:2条数据");
	}

	/** The screen the app opened with the intent it built, its point loaded. */
	private MyChargingPointActivity point() {
		MyChargingPointActivity p = open(MyChargingPointActivity.class, started(main, MyChargingPointActivity.class));
		waitUntil("point", () -> text(p, R.id.state).startsWith("已连接"));
		return p;
	}

	private MyChargingPointActivity fromMarker() {
		chargingPage();
		((MapView) main.findViewById(R.id.bmapView)).getChildAt(2).performClick();
		// Here the popup's content view itself is clicked to open the point.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
		return point();
	}

	private MyChargingPointActivity fromListRow() {
		chargingPage();
		click(main, R.id.list_map_switcher);
		ListView l = main.findViewById(R.id.common_listview);
		// Clicks the first row as position 0 with id 0.
		l.performItemClick(l.getChildAt(0), 0, 0);
		return point();
	}

	private MyChargingPointActivity fromScan() {
		main = startApp();
		click(main, R.id.menu_scan_car);
		// Hands the scanner's intent back with result code 1 and P2001 in the result extra. The
		// point screen starts only after that is handled, so the peek waits and leaves the intent
		// for point() to take.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 1, new Intent().putExtra("result", "P2001"));
		waitUntil("scanned point", () -> shadowOf(main).peekNextStartedActivity() != null);
		return point();
	}

	@Test
	public void markerOpensPointWithNameAddressAndServiceNumber() {
		MyChargingPointActivity p = fromMarker();
		assertEquals("已连接-王府井充电站", text(p, R.id.state));
		assertEquals(View.VISIBLE, p.findViewById(R.id.address_line).getVisibility());
		assertEquals("充电桩地址：东城区王府井大街100号", text(p, R.id.address));
		// The service number shown is the one the dial intent uses.
		assertEquals("400-555-0100", text(p, R.id.booking_call_service));
		click(p, R.id.booking_call_service);
		Intent dial = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-555-0100", dial.getDataString());
	}

	@Test
	public void startAndEndChargeAnswerAsTheServerKeepsIt() {
		login();
		MyChargingPointActivity p = fromListRow();
		// Start and end each succeed once, and a repeat is refused, because the stub keeps the
		// charging state between requests.
		click(p, R.id.tv_startcharge);
		waitForToast("开始充电成功");
		click(p, R.id.tv_startcharge);
		waitForToast("充电桩正在充电");
		click(p, R.id.tv_endcharge);
		waitForToast("终止充电成功");
		click(p, R.id.tv_endcharge);
		waitForToast("充电桩未在充电");
	}

	@Test
	public void loggedOutChargeLogsInThenRepeats() {
		// fromScan() does not log in, so starting a charge asks for re-login, and the 834 result
		// repeats the start.
		MyChargingPointActivity p = fromScan();
		click(p, R.id.tv_startcharge);
		waitForToast("您的账号已在其他终端登陆，请重新登陆");
		Intent it = started(p, LoginActivity.class);
		login();
		shadowOf(p).receiveResult(it, 834, null);
		waitForToast("开始充电成功");
	}

	@Test
	public void chargeBeforeThePointLoadedAsksToWait() {
		login();
		chargingPage();
		// Breaking the URL after the page has loaded makes only the point screen's request fail.
		SPF.setServerUrl(server.url() + "missing/");
		((MapView) main.findViewById(R.id.bmapView)).getChildAt(2).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
		MyChargingPointActivity p = open(MyChargingPointActivity.class, started(main, MyChargingPointActivity.class));
		waitForToast("网络数据异常");
		click(p, R.id.tv_startcharge);
		assertEquals("未获取到充电桩信息", toast());
		// Reset so that the second toast read comes from the end-charge click.
		ShadowToast.reset();
		click(p, R.id.tv_endcharge);
		assertEquals("未获取到充电桩信息", toast());
	}

	@Test
	public void navAppsStartAtTheDeviceAndRoutePlanEndsAtThePoint() {
		// Overrides the base fix so that the navigation start, 39.92,116.41, can be told apart.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				location(39.92, 116.41));
		MyChargingPointActivity p = fromScan();
		click(p, R.id.vehicl_nav);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.tv_baidumap).performClick();
		assertEquals("market://details?id=com.baidu.BaiduMap", shadowOf(p).getNextStartedActivity().getDataString());
		d.findViewById(R.id.tv_gaode_map).performClick();
		assertEquals("market://details?id=com.autonavi.minimap", shadowOf(p).getNextStartedActivity().getDataString());
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.baidu.BaiduMap";
		shadowOf(p.getPackageManager()).installPackage(pi);
		d.findViewById(R.id.tv_baidumap).performClick();
		Intent nav = shadowOf(p).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", nav.getPackage());
		assertTrue(nav.getDataString(), nav.getDataString().contains("origin=latlng:39.92,116.41|"));
		click(p, R.id.gotothisplace);
		Intent route = started(p, RoutePlanActivity.class);
		// The end coordinates are passed as strings with six decimals.
		assertEquals("39.913800", route.getStringExtra("end_latitude"));
		assertEquals("116.410200", route.getStringExtra("end_longitude"));
		open(RoutePlanActivity.class, route);
	}

	@Test
	public void stationDetailsShowTheInfoWindowsPoi() {
		chargingPage();
		// Takes the first loaded point from the home fragment's list and builds the intent by hand
		// with the poi and page extras.
		Poi poi = ((HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).NearChargingPoint.get(0);
		ChargingAndMaintanceStationDetailsActivity d = open(ChargingAndMaintanceStationDetailsActivity.class,
				new Intent(main, ChargingAndMaintanceStationDetailsActivity.class).putExtra("poi", poi)
						.putExtra("page", HomeFragment.Page.CHARGING_POINT));
		assertEquals("王府井充电站", text(d, R.id.tv_header));
		assertEquals("东城区王府井大街100号", text(d, R.id.detail_address));
		assertEquals("0.55Km", text(d, R.id.detail_distance));
		assertEquals("08:00-22:00", text(d, R.id.detail_service_time));
		assertEquals("010-65120001", text(d, R.id.detail_call_num));
		assertEquals(1, ((ViewPager) d.findViewById(R.id.detail_pic_pager)).getAdapter().getCount());
	}
}
