/*
 * Logs in with a phone number and a verification code, and both buttons validate the phone first.
 * bt_getcode posts to SendVerificationCode and shows the reply. bt_submit also needs a code and
 * posts to UserLogin; on success it stores the user id and phone, then finishes with result 834 so
 * the caller can retry its request.
 */
package com.dormezo.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.SPF;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号+验证码登录，成功后返回 834
 */
public class LoginActivity extends BaseActivity {
	private EditText et_userphone, et_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.login, 1);
		setHeaderBar("登录");
		et_userphone = (EditText) findViewById(R.id.et_userphone);
		et_code = (EditText) findViewById(R.id.et_code);
		findViewById(R.id.bt_getcode).setOnClickListener(this);
		findViewById(R.id.bt_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		final String phone = et_userphone.getText().toString().trim();
		if (phone.length() == 0) {
			toast("请输入手机号");
			return;
		}
		// Exactly 11 digits are required, so ten digits or a "+" prefix is rejected.
		if (!phone.matches("\\d{11}")) {
			toast("请输入正确的手机号");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("Phone", phone);
		switch (v.getId()) {
		case R.id.bt_getcode:
			new AsyncHttpClient("SendVerificationCode", new AsyncHttpClient.PostRunnable() {

				@Override
				public void run(JSONObject result) {
					if (result == null) {
						toast("网络数据异常");
						return;
					}
					// optString avoids a JSONException when the message key is missing.
					toast(result.optString("message"));
				}
			}).execute(params);
			break;
		case R.id.bt_submit:
			String code = et_code.getText().toString().trim();
			if (code.length() == 0) {
				toast("请输入验证码");
				return;
			}
			params.put("Code", code);
			new AsyncHttpClient("UserLogin", new AsyncHttpClient.PostRunnable() {

				@Override
				public void run(JSONObject result) {
					if (result == null) {
						toast("网络数据异常");
						return;
					}
					try {
						if ("success".equals(result.getString("state"))) {
							// The id is read from content.userinfo.id; once SPF stores it,
							// AsyncHttpClient adds it as UserID to each later request.
							SPF.setUserId(result.getJSONObject("content").getJSONObject("userinfo").getString("id"));
							SPF.setUserPhone(phone);
							toast("登录成功");
							// 834 is the result code that callers, which started this screen with
							// request code 833, check before repeating their request.
							setResult(834);
							finish();
						} else {
							toast(result.getString("message"));
						}
					} catch (JSONException e) {
						toast("解析数据异常");
					}
				}
			}).execute(params);
			break;
		}
	}
}
