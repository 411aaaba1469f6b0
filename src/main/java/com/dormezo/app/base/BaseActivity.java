/*
 * Base activity that builds each screen's layout, optionally under a header bar with back and
 * right buttons and optionally over a hidden retry page. It also offers toast and animated-start
 * helpers, plus ServerAnswer, a response handler that routes server JSON by its "state" field.
 * Subclasses call setView first and setHeaderBar after it, because the header views exist only
 * once setView has run. A "login" state opens LoginActivity with request code 833, which
 * subclasses catch in onActivityResult to repeat their request.
 */
package com.dormezo.app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormezo.app.R;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.ui.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {
	protected Context mContext = this;
	private View content;
	private View processPage;

	/**
	 * Mode 0 uses the bare layout; any other mode adds the header, and mode 3 also stacks the
	 * retry page over the content in a FrameLayout.
	 */
	protected void setView(int layoutResId, int mode) {
		content = getLayoutInflater().inflate(layoutResId, null);
		if (mode == 0) {
			setContentView(content);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		View header = getLayoutInflater().inflate(R.layout.header_bar, root, false);
		root.addView(header);
		// Height 0 with weight 1 lets the content fill all the space left below the header.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		if (mode == 3) {
			FrameLayout frame = new FrameLayout(this);
			frame.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			processPage = getLayoutInflater().inflate(R.layout.process_page, frame, false);
			processPage.setVisibility(View.GONE);
			frame.addView(processPage);
			root.addView(frame, lp);
			processPage.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRefreshButtonClick();
				}
			});
		} else {
			root.addView(content, lp);
		}
		setContentView(root);
		header.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The right header button starts hidden; the two-argument setHeaderBar shows it and sets
		// its text.
		View right = header.findViewById(R.id.btn_right1);
		right.setVisibility(View.GONE);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onHeaderRightButton1Click();
			}
		});
	}

	protected void setHeaderBar(String title) {
		((TextView) findViewById(R.id.tv_header)).setText(title);
	}

	protected void setHeaderBar(String title, String rightButton1Text) {
		setHeaderBar(title);
		TextView right = (TextView) findViewById(R.id.btn_right1);
		right.setText(rightButton1Text);
		right.setVisibility(View.VISIBLE);
	}

	/**
	 * Works only after setView with mode 3; otherwise processPage is null and this throws
	 * NullPointerException.
	 */
	protected void showRetryView(boolean show) {
		processPage.setVisibility(show ? View.VISIBLE : View.GONE);
		content.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	protected void onRefreshButtonClick() {
	}

	protected void onHeaderRightButton1Click() {
	}

	@Override
	public void onClick(View v) {
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void startActivityForAnima(Intent intent) {
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void startActivityForResultAndAnima(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	protected int getScreenWith() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	protected abstract class ServerAnswer implements AsyncHttpClient.PostRunnable {

		@Override
		public void run(JSONObject result) {
			// AsyncHttpClient delivers null on any network or parse failure.
			if (result == null) {
				toast("网络数据异常");
				return;
			}
			try {
				// A missing "state" key throws JSONException and shows the parse-error toast;
				// states other than success, faild and login are ignored without feedback.
				String state = result.getString("state");
				if ("success".equals(state)) {
					onSuccess(result);
				} else if ("faild".equals(state)) {
					toast(result.getString("message"));
				} else if ("login".equals(state)) {
					toast("您的账号已在其他终端登陆，请重新登陆");
					startActivityForResultAndAnima(new Intent(mContext, LoginActivity.class), 833);
				}
			} catch (JSONException e) {
				toast("解析数据异常");
			}
		}

		protected abstract void onSuccess(JSONObject result) throws JSONException;
	}
}
