/*
 * Receives a broadcast and hands its context to the application object to register the app with
 * WeChat.
 */
package com.dormezo.app.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormezo.app.base.BaseApplication;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// 将该app注册到微信
		BaseApplication.getSelf().initIWXAPI(context);
	}
}
