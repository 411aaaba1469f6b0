/*
 * Shows the navigation SDK's route guidance view, but finishes at once, without creating that
 * view, when the starting intent lacks the RoutePlanActivity.ROUTE_PLAN_NODE extra.
 */
package com.dormezo.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.adapter.BNRouteGuideManager;

/**
 * 导航页，显示导航SDK的诱导界面
 */
public class NavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getSerializableExtra(RoutePlanActivity.ROUTE_PLAN_NODE) == null) {
			finish();
			return;
		}
		setContentView(BNRouteGuideManager.getInstance().onCreate(this));
	}
}
