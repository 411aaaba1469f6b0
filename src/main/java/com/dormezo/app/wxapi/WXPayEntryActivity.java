/*
 * Receives WeChat payment results: on creation and on each new intent, the intent goes to the
 * application's WeChat API, which calls back onResp. onResp reports to the static listener and
 * then closes the activity.
 */
package com.dormezo.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormezo.app.alipay.onPayListener;
import com.dormezo.app.base.BaseApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";
	/**
	 * Shared by all instances; set it before paying, or results are dropped.
	 */
	private static onPayListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaseApplication.getSelf().getWeiChatApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent.
		setIntent(intent);
		BaseApplication.getSelf().getWeiChatApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 微信支付结果
		if (resp.getType() == 5) {
			Bundle bd = new Bundle();
			resp.toBundle(bd);

			// Code 0 reports success, -2 a user cancel, any other code a failure.
			if (resp.errCode == 0) {
				if (listener != null) {
					listener.onSuccess();
				}
			} else if (resp.errCode == -2) {

				if (listener != null) {
					listener.onFailed("用户取消");
				}
			} else {
				if (listener != null) {
					listener.onFailed("支付失败");
				}
			}
		} else {
			if (listener != null) {
				listener.onFailed("支付失败");
			}
		}
		// Runs for every response type, so the activity always closes.
		finish();
	}

	public static void setWeiChatPayListener(onPayListener listener) {
		WXPayEntryActivity.listener = listener;
	}
}
