/*
 * Runs an Alipay payment on a background thread and extracts the resultStatus value from the SDK's
 * result string. It then reports the outcome on the UI thread to the activity, which must
 * implement onPayListener.
 */
package com.dormezo.app.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

public class AliPay {
	private Activity activity;

	public AliPay(Activity activity) {
		this.activity = activity;
	}

	public void startPay(final String orderInfo) {
		new Thread() {

			@Override
			public void run() {
				String status = "";
				try {
					String result = new PayTask(activity).pay(orderInfo, true);
					// Adding 14, the length of "resultStatus={", puts i on the value's first
					// character, which is read up to the next "}". Any exception leaves status
					// empty, which reports a failure.
					int i = result.indexOf("resultStatus={") + 14;
					status = result.substring(i, result.indexOf("}", i));
				} catch (Exception e) {
				}
				final String resultStatus = status;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPayListener listener = (onPayListener) activity;
						if ("9000".equals(resultStatus)) {
							listener.onSuccess();
						} else if ("8000".equals(resultStatus)) {
							listener.onFailed("支付结果确认中");
						} else if ("6001".equals(resultStatus)) {
							listener.onFailed("用户取消");
						} else {
							listener.onFailed("支付失败");
						}
					}
				});
			}
		}.start();
	}
}
