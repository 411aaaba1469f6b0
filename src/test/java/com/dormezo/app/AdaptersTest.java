/*
 * Robolectric unit tests for the list and pager adapters, each built directly over entities that
 * Gson parses from inline JSON. rows binds every position into one reused row view, so a view left
 * visible or coloured by an earlier row would show up in a later row's string. The picture pager
 * test starts a StubServer to serve images and polls until the placeholder is replaced.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormezo.app.adapter.AdapterForBillList;
import com.dormezo.app.adapter.AdapterForCommentList;
import com.dormezo.app.adapter.AdapterForMyCarOrderList;
import com.dormezo.app.adapter.BaseListAdapter;
import com.dormezo.app.adapter.PicPagerAdapter;
import com.dormezo.app.entity.Bill;
import com.dormezo.app.entity.UserCarOrder;
import com.dormezo.app.ui.MyCarInfoActivity;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * The application context for adapters and views. parent is the container the pager adds pages
	 * to, and the list parent for the colour checks.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final FrameLayout parent = new FrameLayout(app);

	/**
	 * Gson's fromJson on a String parses leniently, which lets the inline data use single quotes
	 * and unquoted keys.
	 */
	private static <T> T[] json(String s, Class<T[]> type) {
		return new Gson().fromJson(s, type);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Binds every row into one recycled view, as a ListView scrolling back and forth would. */
	private static String[] rows(BaseListAdapter<?> a, int... ids) {
		String[] out = new String[a.getCount()];
		View row = null;
		for (int i = 0; i < out.length; i++) {
			row = a.getView(i, row, null);
			// Each id adds its text, or "-" when the view is not visible, followed by '|'; two
			// fields give "a|b|".
			StringBuilder b = new StringBuilder();
			for (int id : ids)
				b.append(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) : "-").append('|');
			out[i] = b.toString();
		}
		return out;
	}

	@Test
	public void billRowsShowLabelsColourAndRemark() {
		// changestype 1, 5 and 9 give 收入, 消费 and 其他, and reflectway 1, 3 and 7 give 银行卡, 用车账户 and
		// 其他. Both the empty remark and the missing remark hide the remark view.
		Bill[] bills = json("[{changestype:'1',changestime:'2024-05-01 10:00',changescoin:'12.5',currentcoin:'212.5',reflectway:'1',remark:'充值'},"
				+ "{changestype:'5',changestime:'2024-05-02 11:00',changescoin:'-3.5',currentcoin:'209',reflectway:'3',remark:''},"
				+ "{changestype:'9',changestime:'2024-05-03',changescoin:'0',currentcoin:'209',reflectway:'7'}]", Bill[].class);
		AdapterForBillList a = new AdapterForBillList(app, Arrays.asList(bills));
		// Row 1 reuses row 0's view, so its hidden remark shows that the adapter hides the view
		// again after row 0 showed it.
		assertEquals(Arrays.asList("收入|2024-05-01 10:00|12.5|212.5|银行卡|备注：充值|",
				"消费|2024-05-02 11:00|-3.5|209|用车账户|-|", "其他|2024-05-03|0|209|其他|-|"),
				Arrays.asList(rows(a, R.id.bill_title, R.id.bill_time, R.id.bill_changemoney, R.id.tv_money,
						R.id.bill_reflect_way, R.id.bill_remark)));
		// Only the first bill's amount is red. Rows 1 and 2, bound into that same view, must
		// return to the header_bg colour.
		int headerBg = app.getResources().getColor(R.color.header_bg);
		View row = a.getView(0, null, parent);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.bill_changemoney)).getCurrentTextColor());
		for (int i : new int[] { 1, 2 })
			assertEquals(headerBg, ((TextView) a.getView(i, row, parent).findViewById(R.id.bill_changemoney))
					.getCurrentTextColor());
	}

	@Test
	public void commentRowsShowNicknameContentAndTime() {
		// Rows show nickname, content and time exactly as given.
		MyCarInfoActivity.Comments[] c = json("[{usernickname:'小王',commentscontent:'车很干净',commentstime:'2024-05-01'},"
				+ "{usernickname:'李四',commentscontent:'续航不错',commentstime:'2024-05-02'}]", MyCarInfoActivity.Comments[].class);
		assertEquals(Arrays.asList("小王|车很干净|2024-05-01|", "李四|续航不错|2024-05-02|"),
				Arrays.asList(rows(new AdapterForCommentList(app, Arrays.asList(c)), R.id.comment_nickname,
						R.id.comment_content, R.id.comment_time)));
	}

	@Test
	public void orderRowsShowStateLabelsAndUnits() {
		// orderstate 2 and 3 both read 订单已完成, and paystate 7 reads 未知. Mileage, minutes and money
		// gain their units.
		UserCarOrder[] o = json("[{ordernum:'A1',orderstate:'0',mileage:'12',minutes:'30',paymoney:'15.5',paystate:'0'},"
				+ "{ordernum:'A2',orderstate:'1',mileage:'3',minutes:'8',paymoney:'4',paystate:'1'},"
				+ "{ordernum:'A3',orderstate:'2',mileage:'40',minutes:'95',paymoney:'60',paystate:'2'},"
				+ "{ordernum:'A4',orderstate:'3',mileage:'1',minutes:'2',paymoney:'1',paystate:'7'}]", UserCarOrder[].class);
		assertEquals(Arrays.asList("A1|订单失败|12公里|30分钟|15.5元|未支付|", "A2|订单进行中|3公里|8分钟|4元|已支付|",
				"A3|订单已完成|40公里|95分钟|60元|支付失败|", "A4|订单已完成|1公里|2分钟|1元|未知|"),
				Arrays.asList(rows(new AdapterForMyCarOrderList(app, Arrays.asList(o)), R.id.tv_mycaroder_num,
						R.id.tv_order_state, R.id.tv_mileage, R.id.tv_minutes, R.id.tv_money, R.id.tv_pay_state)));
	}

	@Test
	public void picPagerShowsPlaceholderThenEachUrlsImage() throws Exception {
		// An empty URL array still gives one page showing the car_normal placeholder, and
		// destroyItem removes that page from the parent.
		PicPagerAdapter empty = new PicPagerAdapter(app, new String[0]);
		assertEquals(1, empty.getCount());
		ImageView p = (ImageView) empty.instantiateItem(parent, 0);
		assertEquals(R.drawable.car_normal, shadowOf(p.getDrawable()).getCreatedFromResId());
		empty.destroyItem(parent, 0, p);
		assertEquals(0, parent.getChildCount());

		StubServer server = StubServer.start(new File("stubs/server/data.json"), 0);
		try {
			String[] urls = { server.url() + "images/car1.png", server.url() + "images/car2.png" };
			PicPagerAdapter a = new PicPagerAdapter(app, urls);
			assertEquals(2, a.getCount());
			ImageView[] pages = { (ImageView) a.instantiateItem(parent, 0), (ImageView) a.instantiateItem(parent, 1) };
			assertEquals(2, parent.getChildCount());
			// One ten-second deadline covers both pages. The loop sleeps and idles the main looper
			// so the image load's posted work can replace the placeholder.
			long end = System.currentTimeMillis() + 10000;
			for (ImageView v : pages) {
				assertSame(v, parent.getChildAt(v == pages[0] ? 0 : 1));
				while (shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.car_normal
						&& System.currentTimeMillis() < end) {
					Thread.sleep(10);
					ShadowLooper.idleMainLooper();
				}
				assertNotEquals(R.drawable.car_normal, shadowOf(v.getDrawable()).getCreatedFromResId());
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
