/*
 * Starts a WeChat payment: the given fields go into one PayReq, which is sent through the
 * application's shared IWXAPI, and the activity is registered to receive the result.
 */
package com.dormezo.app.wxapi;

import android.app.Activity;

import com.dormezo.app.alipay.onPayListener;
import com.dormezo.app.base.BaseApplication;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WeiChatPay {
	private Activity activity;

	public WeiChatPay(Activity activity) {
		this.activity = activity;
	}

	public void startPay(String appId, String partnerId, String prepayId, String packageValue, String nonceStr,
			String timeStamp, String sign) {
		// Registered before sending so the result reaches the activity. An activity that does not
		// implement onPayListener throws ClassCastException here, before any request goes out.
		WXPayEntryActivity.setWeiChatPayListener((onPayListener) activity);
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.packageValue = packageValue;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.sign = sign;
		BaseApplication.getSelf().getWeiChatApi().sendReq(req);
	}
}
