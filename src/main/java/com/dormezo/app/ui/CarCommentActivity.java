/*
 * Lets the user write a comment on a vehicle and submit it through the header's right button,
 * which posts the text and the "vid" extra to AddVehicleComment. On success it shows the server's
 * message and closes.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 还车后对车辆的评论
 */
public class CarCommentActivity extends BaseActivity {
	private EditText et_comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.car_comment, 1);
		setHeaderBar("评论", "提交");
		et_comment = (EditText) findViewById(R.id.et_comment);
	}

	@Override
	protected void onHeaderRightButton1Click() {
		String content = et_comment.getText().toString().trim();
		// The input is trimmed first, so text made only of whitespace is rejected without a
		// request.
		if (content.length() == 0) {
			toast("请输入评论内容");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("VehicleID", getIntent().getStringExtra("vid"));
		params.put("Content", content);
		new AsyncHttpClient("AddVehicleComment", new ServerAnswer() {

			@Override
			protected void onSuccess(JSONObject result) throws JSONException {
				toast(result.getString("message"));
				finish();
			}
		}).execute(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a ServerAnswer sent the user to log in (request 833) and the login succeeded (834),
		// the submit is repeated automatically.
		if (requestCode == 833 && resultCode == 834) {
			onHeaderRightButton1Click();
		}
	}
}
