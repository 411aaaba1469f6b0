// Stand-in for the Baidu navigation SDK's BaiduNaviManager: launchNavigator keeps the plan for the guide
// view and answers on the main thread (at least two nodes are needed).
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduNaviManager {
	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
	List<BNRoutePlanNode> nodes;
	int preference;

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean mock, final RoutePlanListener listener) {
		final boolean ok = nodes != null && nodes.size() >= 2;
		if (ok) {
			this.nodes = new ArrayList<>(nodes);
			this.preference = preference;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ok)
				listener.onJumpToNavigator();
			else
				listener.onRoutePlanFailed();
		});
		return ok;
	}
}
