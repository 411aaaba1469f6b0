/*
 * End-to-end Robolectric tests of the account screens reached from MainActivity's left menu: order
 * history, financial records, recharge, often-used addresses, and the login redirect when logged
 * out. Tests seed the stub server with form posts through post and trips, open a screen through
 * menu, and then assert on list counts, row text, toasts and started intents. WXAPIFactory's pay
 * answer is static and shared by all tests, so resetPayAnswer restores it to -2 after each one.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.dormezo.app.base.BaseApplication;
import com.dormezo.app.ui.GetAddressMapActivity;
import com.dormezo.app.ui.LoginActivity;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.MyFinancialActivity;
import com.dormezo.app.ui.NomalAddressActivity;
import com.dormezo.app.ui.OrderInfoActivity;
import com.dormezo.app.ui.RechargeActivity;
import com.dormezo.app.ui.RoutePlanActivity;
import com.dormezo.app.ui.UserCarHistoryActivity;
import com.dormezo.app.wxapi.WXPayEntryActivity;
import com.dormezo.app.utils.SPF;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends AppTestBase {

	/**
	 * wechatPayAnswerReachesRechargeScreen sets the answer to 0, and without this reset the
	 * success answer would leak into later tests.
	 */
	@After
	public void resetPayAnswer() {
		WXAPIFactory.setPayAnswer(-2);
	}

	/**
	 * Every form is prefixed with UserID=U1001. Reading the response makes the request complete,
	 * and HttpURLConnection's getInputStream throws on an HTTP error status, so a failed seed
	 * fails the test.
	 */
	private void post(String endpoint, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("UserID=U1001&" + form).getBytes("UTF-8"));
		c.getInputStream().readAllBytes();
	}

	/**
	 * Each iteration books then returns the vehicle, giving one finished order. rent is appended
	 * to the form, so it must be empty or start with "&".
	 */
	private void trips(int n, String rent) throws Exception {
		for (int i = 0; i < n; i++) {
			post("UserOrderVehicle", "VehicleID=V1001" + rent);
			post("ReturnVehicle", "");
		}
	}

	/**
	 * Opens the slide menu, clicks the entry on MainActivity, and opens the screen from the intent
	 * MainActivity started, so this relies on onClick's id-to-screen mapping.
	 */
	private <T extends Activity> T menu(MainActivity main, int entry, Class<T> cls) {
		main.slideMenu.showMenu();
		click(main, entry);
		return open(cls, started(main, cls));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Binds row i into a new view each time, with no recycling.
	 */
	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * One digit per checkbox in the order alipay, wechat, card; for example "010" means only
	 * wechat is checked.
	 */
	private static String checks(Activity a) {
		String s = "";
		for (int id : new int[] { R.id.alipay_cb, R.id.weichat_cb, R.id.card_cb })
			s += ((CheckBox) a.findViewById(id)).isChecked() ? 1 : 0;
		return s;
	}

	/**
	 * Calls the list's long-click listener for position 0 directly, then takes the latest popup
	 * and checks that it is showing.
	 */
	private static PopupWindow longPress(NomalAddressActivity a) {
		ListView lv = a.findViewById(R.id.lv_address);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p;
	}

	@Test
	public void ordersPageByTenAndRowOpensDetails() throws Exception {
		login();
		trips(11, "");
		UserCarHistoryActivity a = menu(startApp(), R.id.ll_car_history, UserCarHistoryActivity.class);
		ListView lv = a.findViewById(R.id.lv_car_order_history);
		waitUntil("first page", () -> lv.getCount() == 10);
		// Selecting the last of the ten rows must fetch the next page, which holds the eleventh
		// order; selecting the new last row then reports that everything is loaded.
		lv.setSelection(9);
		waitUntil("second page", () -> lv.getCount() == 11);
		lv.setSelection(10);
		waitForToast("数据已经全部加载！");
		lv.performItemClick(null, 0, 0);
		// A row from the order list opens OrderInfoActivity with type 0.
		assertEquals(0, started(a, OrderInfoActivity.class).getIntExtra("type", -1));
	}

	@Test
	public void orderDetailsShowCarOrCommission() throws Exception {
		login();
		// A daily rental of 3 days, which the details screen must show as 按天租用 and 3天.
		trips(1, "&renttype=2&renttime=3");
		UserCarHistoryActivity a = menu(startApp(), R.id.ll_car_history, UserCarHistoryActivity.class);
		ListView lv = a.findViewById(R.id.lv_car_order_history);
		waitUntil("orders", () -> lv.getCount() == 1);
		lv.performItemClick(null, 0, 0);
		Intent it = started(a, OrderInfoActivity.class);
		View v = open(OrderInfoActivity.class, it).getWindow().getDecorView();
		assertEquals("白色电动轿车|按天租用|3天|360.00|0.00元|未支付|订单已完成|1.2元/公里|0.5元/分钟",
				String.join("|", text(v, R.id.info_carname), text(v, R.id.info_rent_type), text(v, R.id.info_rent_time),
						text(v, R.id.info_total_money), text(v, R.id.info_pay_money), text(v, R.id.info_pay_state),
						text(v, R.id.info_order_state), text(v, R.id.info_Km_price), text(v, R.id.info_minute_price)));
		// With type 0 the commission line and the pay remark line are hidden.
		assertEquals(View.GONE, v.findViewById(R.id.raise_line).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.info_payremark_line).getVisibility());
		// The same order opened with type 1 hides the car line and shows the commission line and
		// its figures.
		v = open(OrderInfoActivity.class, it.putExtra("type", 1)).getWindow().getDecorView();
		assertEquals(View.GONE, v.findViewById(R.id.info_carname_line).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.raise_line).getVisibility());
		assertEquals("0.0%|0斑马币", text(v, R.id.info_raise_ratio) + "|" + text(v, R.id.info_raise_money));
	}

	@Test
	public void financialRecordsPageByTenPositiveInRed() throws Exception {
		login();
		trips(10, "");
		// Ten trips plus one recharge card give eleven records, one more than a page.
		post("UseRechargeCard", "CardId=8801000001");
		MyFinancialActivity a = menu(startApp(), R.id.ll_financial_information, MyFinancialActivity.class);
		ListView lv = a.findViewById(R.id.lv_financial_list);
		waitUntil("first page", () -> lv.getCount() == 10);
		// The card credit, posted last, comes first: only its positive amount is red, and the trip
		// charge in row 1 is not.
		TextView paid = row(lv, 0).findViewById(R.id.financial_changemoney);
		TextView spent = row(lv, 1).findViewById(R.id.financial_changemoney);
		assertEquals("50.00", paid.getText().toString());
		assertEquals(Color.RED, paid.getCurrentTextColor());
		assertEquals("-0.50", spent.getText().toString());
		assertFalse(spent.getCurrentTextColor() == Color.RED);
		lv.setSelection(9);
		waitUntil("second page", () -> lv.getCount() == 11);
		lv.setSelection(10);
		// At the end of the list this screen's toast text differs from the orders screen's.
		waitForToast("没有更多数据");
	}

	@Test
	public void emptyAccountShowsServerMessages() {
		login();
		MainActivity main = startApp();
		UserCarHistoryActivity orders = menu(main, R.id.ll_car_history, UserCarHistoryActivity.class);
		// With no data the orders screen shows the message in err_message_tips, while the
		// financial screen toasts and shows tv_no_data.
		waitUntil("no orders", () -> orders.findViewById(R.id.err_message_tips).getVisibility() == View.VISIBLE);
		assertEquals("您还没有订单", text(orders.getWindow().getDecorView(), R.id.err_message_tips));
		MyFinancialActivity bills = menu(main, R.id.ll_financial_information, MyFinancialActivity.class);
		waitForToast("暂无财务记录");
		assertEquals(View.VISIBLE, bills.findViewById(R.id.tv_no_data).getVisibility());
	}

	@Test
	public void rechargeLinesExclusiveAmountCheckedCardRedeems() {
		login();
		RechargeActivity a = menu(startApp(), R.id.ll_money, RechargeActivity.class);
		// Tapping a payment line checks its box and unchecks the other two.
		click(a, R.id.weichat_pay_line);
		assertEquals("010", checks(a));
		click(a, R.id.card_pay_line);
		assertEquals("001", checks(a));
		click(a, R.id.alipay_line);
		assertEquals("100", checks(a));
		// An empty amount and the malformed "012" and "1.234" are each refused by a toast, and no
		// dialog opens for any of them.
		for (String m : new String[] { "", "012", "1.234" }) {
			type(a, R.id.et_money, m);
			click(a, R.id.pay_nextstep);
			assertEquals(m.isEmpty() ? "请输入充值金额" : "请输入正确的充值金额！", toast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		// The card path succeeds although et_money still holds the refused "1.234". It finishes
		// the screen with result code 836 and toasts the new balance.
		click(a, R.id.card_pay_line);
		type(a, R.id.et_cardno, "8801000001");
		click(a, R.id.pay_nextstep);
		waitUntil("card redeemed", a::isFinishing);
		assertEquals("充值成功，账户余额250.00元", toast());
		assertEquals(836, shadowOf(a).getResultCode());
	}

	@Test
	public void rulesPickerListsEachRuleOnceAndMinimumHolds() {
		login();
		RechargeActivity a = menu(startApp(), R.id.ll_money, RechargeActivity.class);
		// Opening the picker twice must list the same two rules each time, so a repeated fetch
		// must not add entries.
		for (int i = 0; i < 2; i++) {
			AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
			click(a, R.id.btn_rule_select);
			waitUntil("rules", () -> ShadowAlertDialog.getLatestAlertDialog() != old);
			assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Picking rule 0 shows its text with the 100.0 minimum, and 99.99 is then refused.
		assertTrue(text(a.getWindow().getDecorView(), R.id.tv_rule).startsWith("充100元送10元,最低充值100.0"));
		type(a, R.id.et_money, "99.99");
		click(a, R.id.pay_nextstep);
		assertEquals("充值金额应大于最低充值金额", toast());
	}

	@Test
	public void alipayUnpaidByDefaultToastsAndStays() {
		login();
		RechargeActivity a = menu(startApp(), R.id.ll_money, RechargeActivity.class);
		// With no line tapped, paying 10 ends in a "用户取消" toast and the recharge screen stays
		// open.
		type(a, R.id.et_money, "10");
		click(a, R.id.pay_nextstep);
		waitForToast("用户取消");
		assertFalse(a.isFinishing());
	}

	@Test
	public void wechatPayAnswerReachesRechargeScreen() {
		login();
		RechargeActivity a = menu(startApp(), R.id.ll_money, RechargeActivity.class);
		click(a, R.id.weichat_pay_line);
		type(a, R.id.et_money, "10");
		// The cancel answer -2 runs first so the screen is still open for the second pass with
		// answer 0. Each pass opens the started WXPayEntryActivity, which must finish itself. The
		// toast and whether the recharge screen finishes then follow the answer.
		for (int answer : new int[] { -2, 0 }) {
			if (answer == 0)
				WXAPIFactory.setPayAnswer(0);
			click(a, R.id.pay_nextstep);
			waitUntil("WeChat", () -> shadowOf(a).peekNextStartedActivity() != null);
			assertTrue(open(WXPayEntryActivity.class, started(a, WXPayEntryActivity.class)).isFinishing());
			assertEquals(answer == 0 ? "支付成功" : "用户取消", toast());
			assertEquals(answer == 0, a.isFinishing());
		}
	}

	@Test
	public void wechatRefreshBroadcastRegistersApp() {
		startApp();
		IWXAPI before = BaseApplication.getSelf().getWeiChatApi();
		// The refresh broadcast must replace the application's IWXAPI instance; idling the main
		// looper delivers it.
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		ShadowLooper.idleMainLooper();
		assertNotSame(before, BaseApplication.getSelf().getWeiChatApi());
	}

	@Test
	public void newAddressSavedAtMapCentreAndRouted() {
		login();
		NomalAddressActivity a = menu(startApp(), R.id.ll_address, NomalAddressActivity.class);
		waitForToast("暂无常用地址");
		click(a, R.id.btn_right1);
		// The add button starts the map picker for a result, with request code 1024 and type "0".
		IntentForResult r = startedForResult(a, GetAddressMapActivity.class, 1024);
		assertEquals("0", r.intent.getStringExtra("type"));
		GetAddressMapActivity m = open(GetAddressMapActivity.class, r.intent);
		// Saving without a short title is refused by a toast.
		click(m, R.id.btn_right1);
		assertEquals("请输入地址简称", toast());
		type(m, R.id.et_short_title, "公司");
		type(m, R.id.et_address, "东城区东单北大街1号");
		((MapView) m.findViewById(R.id.location_map)).getMap()
				.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(39.92, 116.41), 16));
		// The map is moved to 39.92,116.41 before saving. The saved point is the map centre, as
		// the six-decimal end coordinates checked below show.
		click(m, R.id.btn_right1);
		waitUntil("saved", m::isFinishing);
		assertEquals("添加成功", toast());
		// The picker's result is delivered to the list by hand, which triggers the reload.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		ListView lv = a.findViewById(R.id.lv_address);
		waitUntil("reloaded", () -> lv.getCount() == 1);
		View row = row(lv, 0);
		assertEquals("公司", text(row, R.id.tv_short_title));
		// The row's go icon starts route planning to the saved point; opening that screen checks
		// that it starts from this intent.
		row.findViewById(R.id.iv_go).performClick();
		Intent go = started(a, RoutePlanActivity.class);
		assertEquals("39.920000,116.410000", go.getStringExtra("end_latitude") + "," + go.getStringExtra("end_longitude"));
		open(RoutePlanActivity.class, go);
	}

	@Test
	public void longPressChangesDeletesOrCancels() throws Exception {
		login();
		// Seeds one address directly on the stub server.
		post("AddOftenAddress", "ShortTitle=家&Address=西城区西单北大街1号&Latitude=39.91&Longitude=116.39");
		NomalAddressActivity a = menu(startApp(), R.id.ll_address, NomalAddressActivity.class);
		ListView lv = a.findViewById(R.id.lv_address);
		waitUntil("list", () -> lv.getCount() == 1);
		PopupWindow p = longPress(a);
		// dismiss only closes the popup and starts nothing.
		p.getContentView().findViewById(R.id.tv_dismiss).performClick();
		assertFalse(p.isShowing());
		longPress(a).getContentView().findViewById(R.id.tv_change).performClick();
		IntentForResult r = startedForResult(a, GetAddressMapActivity.class, 1024);
		// change opens the same picker with type "1" and the existing address filled in.
		assertEquals("1", r.intent.getStringExtra("type"));
		GetAddressMapActivity m = open(GetAddressMapActivity.class, r.intent);
		assertEquals("西城区西单北大街1号", ((EditText) m.findViewById(R.id.et_address)).getText().toString());
		type(m, R.id.et_short_title, "新家");
		click(m, R.id.btn_right1);
		waitUntil("changed", m::isFinishing);
		assertEquals("修改成功", toast());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		waitUntil("reloaded", () -> "新家".equals(text(row(lv, 0), R.id.tv_short_title)));
		// The first delete runs with the stored server URL changed to a "missing/" path and must
		// report 网络数据异常; restoring the URL lets the second delete empty the list.
		SPF.setServerUrl(server.url() + "missing/");
		longPress(a).getContentView().findViewById(R.id.tv_delete).performClick();
		waitForToast("网络数据异常");
		SPF.setServerUrl(server.url());
		longPress(a).getContentView().findViewById(R.id.tv_delete).performClick();
		waitForToast("暂无常用地址");
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_address).getVisibility());
	}

	@Test
	public void loggedOutScreensOpenLoginWithTheirRequestCode() {
		MainActivity main = startApp();
		// Logged out, the orders and financial screens start LoginActivity with request code 833.
		// A recharge attempt uses 309 instead and toasts the re-login message.
		startedForResult(menu(main, R.id.ll_car_history, UserCarHistoryActivity.class), LoginActivity.class, 833);
		startedForResult(menu(main, R.id.ll_financial_information, MyFinancialActivity.class), LoginActivity.class, 833);
		RechargeActivity a = menu(main, R.id.ll_money, RechargeActivity.class);
		type(a, R.id.et_money, "10");
		click(a, R.id.pay_nextstep);
		startedForResult(a, LoginActivity.class, 309);
		assertEquals("您的账号已在其他终端登陆，请重新登陆", toast());
	}
}
