// Stand-in for Alipay's PayTask (billing): answers unpaid (6001, cancelled) unless a test called setAnswer;
// like the real one it must not run on the main thread.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;

public class PayTask {
	private static volatile String answer = "6001";

	public PayTask(Activity activity) {
	}

	public static void setAnswer(String status) {
		answer = status;
	}

	public String pay(String orderInfo, boolean showLoading) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("PayTask.pay 不能在主线程调用");
		String status = answer, memo;
		switch (status) {
		case "9000":
			memo = "支付成功";
			break;
		case "8000":
			memo = "正在处理中";
			break;
		case "6001":
			memo = "用户取消";
			break;
		case "6002":
			memo = "网络连接出错";
			break;
		default:
			memo = "订单支付失败";
		}
		return "resultStatus={" + status + "};memo={" + memo + "};result={}";
	}
}
