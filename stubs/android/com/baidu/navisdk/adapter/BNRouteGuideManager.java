// Stand-in for the Baidu navigation SDK's BNRouteGuideManager: the guide view lists the last planned
// route's preference, nodes and straight-line length.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Unlike the navigation SDK, whose onCreate returns a live guidance view, this onCreate only lists
 * as text the preference and nodes last given to launchNavigator and their summed great-circle
 * distance.
 */
public class BNRouteGuideManager {
	private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();

	public static BNRouteGuideManager getInstance() {
		return INSTANCE;
	}

	public View onCreate(Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		BaiduNaviManager m = BaiduNaviManager.getInstance();
		List<BNRoutePlanNode> nodes = m.nodes;
		if (nodes == null) {
			addText(layout, "暂无路线");
			return layout;
		}
		addText(layout, "路线偏好：" + preferenceName(m.preference));
		double km = 0;
		for (int i = 0; i < nodes.size(); i++) {
			BNRoutePlanNode n = nodes.get(i);
			addText(layout, String.format(Locale.US, "%s (%.6f, %.6f)", n.getName(), n.getLatitude(), n.getLongitude()));
			if (i > 0)
				km += haversine(nodes.get(i - 1), n);
		}
		addText(layout, String.format(Locale.US, "直线距离：%.2f 公里", km));
		return layout;
	}

	private static void addText(LinearLayout layout, String text) {
		TextView tv = new TextView(layout.getContext());
		tv.setText(text);
		layout.addView(tv);
	}

	private static String preferenceName(int preference) {
		switch (preference) {
		case 2:
			return "时间最短";
		case 4:
			return "距离最短";
		case 8:
			return "少收费";
		case 16:
			return "躲避拥堵";
		default:
			return "推荐";
		}
	}

	private static double haversine(BNRoutePlanNode a, BNRoutePlanNode b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude()), dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}
}
