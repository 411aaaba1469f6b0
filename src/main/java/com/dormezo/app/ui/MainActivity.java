/*
 * Hosts the home screen: HomeFragment fills content_frame, and a SlidingMenu attached to the
 * activity adds a left menu of account entries and a right menu for login and logout. onCreate
 * wires every menu entry to this activity's onClick. onClick either opens the matching screen or,
 * for logout, clears the stored login and stays. The right menu's login label is refreshed from
 * SPF on each resume and after logout, so it shows logins made in other screens.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.slideview.fragment.HomeFragment;
import com.dormezo.app.utils.SPF;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 主页：HomeFragment 与左右侧滑菜单
 */
public class MainActivity extends BaseActivity {
	/**
	 * True only between onResume and onPause, so other code can tell whether this screen is in the
	 * foreground.
	 */
	public static boolean ishomefront = false;
	public SlidingMenu slideMenu;
	private TextView tv_login_state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_main, 0);
		slideMenu = new SlidingMenu(this);
		slideMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slideMenu.setMenu(R.layout.menu_left_frag);
		slideMenu.setSecondaryMenu(R.layout.menu_right_frag);
		View left = slideMenu.getMenu();
		View right = slideMenu.getSecondaryMenu();
		for (int id : new int[] { R.id.ll_money, R.id.ll_car_history, R.id.ll_address,
				R.id.ll_financial_information, R.id.ll_raise_mycar }) {
			left.findViewById(id).setOnClickListener(this);
		}
		right.findViewById(R.id.ll_login).setOnClickListener(this);
		right.findViewById(R.id.ll_logout).setOnClickListener(this);
		tv_login_state = (TextView) right.findViewById(R.id.tv_login_state);
		// On recreation the fragment manager restores HomeFragment itself, so adding it again here
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.content_frame, new HomeFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ishomefront = true;
		showLoginState();
	}

	@Override
	protected void onPause() {
		ishomefront = false;
		super.onPause();
	}

	private void showLoginState() {
		tv_login_state.setText(SPF.isLogin() ? SPF.getUserPhone() : "未登录");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Class<?> target;
		switch (v.getId()) {
		case R.id.ll_money:
			target = RechargeActivity.class;
			break;
		case R.id.ll_car_history:
			target = UserCarHistoryActivity.class;
			break;
		case R.id.ll_address:
			target = NomalAddressActivity.class;
			break;
		case R.id.ll_financial_information:
			target = MyFinancialActivity.class;
			break;
		case R.id.ll_raise_mycar:
			target = MyBookingCarActivity.class;
			break;
		case R.id.ll_login:
			target = LoginActivity.class;
			break;
		case R.id.ll_logout:
			SPF.logout();
			toast("已退出登录");
			showLoginState();
			return;
		default:
			return;
		}
		// The menu is closed after the new screen starts, so going back lands on the home content
		// rather than the open menu.
		startActivityForAnima(new Intent(this, target));
		slideMenu.showContent();
	}
}
