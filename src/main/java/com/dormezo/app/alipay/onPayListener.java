/*
 * Callback pair an activity implements to receive the payment outcome from AliPay.
 */
package com.dormezo.app.alipay;

public interface onPayListener {
	void onSuccess();

	void onFailed(String msg);
}
