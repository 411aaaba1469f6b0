/*
 * Lets the user top up an account, either by paying an entered amount through Alipay or WeChat or
 * by redeeming a recharge card number. onClick handles everything: the payment rows switch the
 * checkboxes, paytype and the visible input group, and the pay button runs its checks before
 * calling UseRechargeCard or getChargerInfo. getChargerInfo asks the server for the payment
 * parameters and passes them to the AliPay or WeiChatPay wrapper; this class implements
 * onPayListener so it can get the result back. The rule button loads rules from the server and
 * lists them in a dialog, which sets selectedRule. One progress dialog is shared by all three
 * requests.
 */
package com.dormezo.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.alipay.AliPay;
import com.dormezo.app.alipay.onPayListener;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.entity.RechargeRule;
import com.dormezo.app.net.AsyncHttpClient;
import com.dormezo.app.utils.NetWorkHelper;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.utils.StringUtils;
import com.dormezo.app.view.ProgressDialog;
import com.dormezo.app.wxapi.WeiChatPay;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements onPayListener {

	private ProgressDialog dialog;
	private CheckBox alipaycb;
	private CheckBox weichatcb;
	private CheckBox cardcb;
	private EditText et_money;
	private EditText et_cardno;

	private TextView pay_bt;
	private RelativeLayout btn_rule;

	private RelativeLayout alipay;
	private RelativeLayout weichatpay;
	private RelativeLayout cardpay;

	/**
	 * Request code for opening LoginActivity; onActivityResult checks for it and then retries the
	 * payment.
	 */
	private static final int Relogin = 309;
	/**
	 * Sent as the PayWay parameter and read again when the RechargePay response arrives to choose
	 * which payment SDK to start.
	 */
	private int paytype = ALIPAY;// 1.alipay,2.weichatpay/card,4.unionpay

	private static final String UseRechargeCard = "UseRechargeCard";// 使用充值卡
	private static final String RechargeRuleUrl = "GetRechargeRules";

	/**
	 * Filled by loadRechargeRules in server order; selectRules relies on that order when it maps a
	 * dialog position back to a rule.
	 */
	private List<RechargeRule> ruleList = new ArrayList<RechargeRule>();
	private TextView tv_rule;
	private TextView tv_rule_lable;

	/**
	 * Stays null until the user picks a rule in the dialog, and while it is null there is no
	 * minimum amount check.
	 */
	private RechargeRule selectedRule;

	private final static int ALIPAY = 1;
	private static final int WEICHATPAY = 2;
	/**
	 * Has the same value 2 as WEICHATPAY; the card row still reaches the server through
	 * UseRechargeCard whenever a card number is entered, because that check runs before
	 * getChargerInfo.
	 */
	private static final int CARDPAY = 2;
	private static final int UNIONPAY = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		setlisteners();

	}

	private void setlisteners() {
		weichatpay.setOnClickListener(this);
		alipay.setOnClickListener(this);
		cardpay.setOnClickListener(this);
		pay_bt.setOnClickListener(this);
		btn_rule.setOnClickListener(this);
	}

	private void initViews() {
		// The layout has to be set before the findViewById calls below, or they find nothing.
		setView(R.layout.recharge_act_layout, 1);
		alipay = (RelativeLayout) findViewById(R.id.alipay_line);
		et_money = (EditText) findViewById(R.id.et_money);
		et_cardno = (EditText) findViewById(R.id.et_cardno);
		weichatpay = (RelativeLayout) findViewById(R.id.weichat_pay_line);
		cardpay = (RelativeLayout) findViewById(R.id.card_pay_line);

		alipaycb = (CheckBox) findViewById(R.id.alipay_cb);
		weichatcb = (CheckBox) findViewById(R.id.weichat_cb);
		cardcb = (CheckBox) findViewById(R.id.card_cb);

		pay_bt = (TextView) findViewById(R.id.pay_nextstep);
		setHeaderBar("充值");

		dialog = new ProgressDialog(mContext);
		// Touching outside the dialog does not close it, so it stays up until a request callback
		// or the payment listener dismisses it.
		dialog.setCanceledOnTouchOutside(false);

		tv_rule_lable = (TextView) findViewById(R.id.tv_rule_lable);
		tv_rule = (TextView) findViewById(R.id.tv_rule);
		btn_rule = (RelativeLayout) findViewById(R.id.btn_rule_select);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alipay_line:
			paytype = ALIPAY;
			if (!alipaycb.isChecked()) {
				alipaycb.setChecked(true);
				weichatcb.setChecked(false);
				cardcb.setChecked(false);
			}
			// Choosing Alipay or WeChat clears the card number, because a non-empty card number
			// would send the pay button down the card path.
			et_cardno.setText("");
			findViewById(R.id.charge_type_1).setVisibility(View.VISIBLE);
			findViewById(R.id.charge_type_2).setVisibility(View.GONE);
			break;
		case R.id.weichat_pay_line:// weichat pay
			paytype = WEICHATPAY;
			if (!weichatcb.isChecked()) {
				weichatcb.setChecked(true);
				alipaycb.setChecked(false);
				cardcb.setChecked(false);
			}

			et_cardno.setText("");
			findViewById(R.id.charge_type_1).setVisibility(View.VISIBLE);
			findViewById(R.id.charge_type_2).setVisibility(View.GONE);
			break;
		case R.id.card_pay_line:
			paytype = CARDPAY;
			if (!cardcb.isChecked()) {
				cardcb.setChecked(true);
				weichatcb.setChecked(false);
				alipaycb.setChecked(false);
			}
			// Choosing the card row clears the amount and shows only the card input group.
			et_money.setText("");
			findViewById(R.id.charge_type_1).setVisibility(View.GONE);
			findViewById(R.id.charge_type_2).setVisibility(View.VISIBLE);
			break;
		case R.id.pay_nextstep:
			String money = et_money.getText().toString();
			String cardno = et_cardno.getText().toString();
			// The checks run in this order: network, then a card number (which comes first and
			// skips all amount checks), then an empty amount, then the amount format, then the
			// selected rule's minimum.
			if (!NetWorkHelper.isNetworkAvailable(mContext)) {
				toast("没有检测到网络");
				return;
			}
			if (!StringUtils.isNullOrEmpty(cardno)) {
				UseRechargeCard(cardno);
				return;
			}

			if (StringUtils.isNullOrEmpty(money)) {
				toast("请输入充值金额");
				return;
			}
			//验证用户输入的是否为正确的金额
			if(!isMoney(money)){
				toast("请输入正确的充值金额！");
				return;
			}
			
			// 如果用户设置了充值规则 验证用户充值的金额是否小于最低充值
			if (selectedRule != null) {
				// The check is strictly greater-than, so with a minimum of 100 an amount of "50"
				// is rejected and "100" goes through.
				if (selectedRule.getLowestmoney() > Double
						.parseDouble(money)) {
					toast("充值金额应大于最低充值金额");
					return;
				}
			}

			getChargerInfo(money, paytype);
			// 根据充值方式 调用不同的接口， 调用成功之后支付

			break;
		case R.id.btn_rule_select:
			loadRechargeRules();
			break;

		default:
			super.onClick(v);
			break;
		}

	}

	private void getChargerInfo(String money, int type) {
		if (!NetWorkHelper.isNetworkAvailable(mContext)) {
			toast("没有检测到网络");
			return;
		}
		if (dialog != null) {
			dialog.show();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("Money", money);
		params.put("PayWay", type + "");
		// The server reply is nested as content.RechargePay; the fields needed depend on the
		// payment type.
		new AsyncHttpClient("RechargePay", new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				// The dialog is closed before the reply is read, so it also closes when the reply
				// is null or cannot be parsed.
				dialog.dismiss();
				if (result != null) {

					try {
						String state =result.getString("state");
						if ("success".equals(state)) {

							// Branches on the field paytype as it is when the reply arrives, not
							// on the type argument that was sent.
							if (paytype == ALIPAY) {
								String orderInfo = result
										.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("orderInfo");
								AliPay aliPay = new AliPay(RechargeActivity.this);
								aliPay.startPay(orderInfo);
							} else if (paytype == WEICHATPAY) {
								// Each WeChat field must be present in the reply; a missing key
								// throws JSONException, which is caught below and shows the
								// parse-error toast.
								String appId = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("appId");
								String partnerId = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("partnerId");
								String prepayId = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("prepayId");
								String packageValue = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("packageValue");
								String nonceStr = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("nonceStr");
								String timeStamp = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("timeStamp");
								String sign = result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("sign");
								WeiChatPay weiChatPay = new WeiChatPay(RechargeActivity.this);
								weiChatPay.startPay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign);
							} else if (paytype == UNIONPAY) {
								result.getJSONObject("content")
										.getJSONObject("RechargePay")
										.getString("tn");
							}

						} else if ("faild".equals(state)) {
							toast(result.getString("message"));
						}else if("login".equals(state)){
							toast("您的账号已在其他终端登陆，请重新登陆");
							Intent it = new Intent(mContext, LoginActivity.class);
							startActivityForResultAndAnima(it, Relogin);
						}
												

					} catch (JSONException e) {
						toast("解析数据异常");
						e.printStackTrace();
					}

				} else {
					toast("网络数据异常");
				}

			}
		}, 1).execute(params);
	}

	@Override
	public void finish() {
		// Every exit sets result code 836, including after a payment or card success and a plain
		// back press.
		setResult(836);
		super.finish();
	}

	@Override
	public void onSuccess() {
		// Payment result callback from onPayListener; on success it closes any dialog still open
		// and leaves through finish, which sets result 836.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		toast("支付成功");
		finish();

	}

	@Override
	public void onFailed(String msg) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// The message "relogin" is handled like the server's login state; any other message,
		// including null, is shown as a toast.
		if ("relogin".equals(msg)) {
			toast("您的账号已在其他终端登陆，请重新登陆");
			Intent it = new Intent(mContext, LoginActivity.class);
			startActivityForResultAndAnima(it, Relogin);
			return;
		} else {
			toast("" + msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Retries only when the login screen returns 834 for the Relogin request, by calling
		// onClick with pay_bt so the same checks run again on the current input.
		if (requestCode == Relogin && resultCode == 834) {
			this.onClick(pay_bt);
		}

	}

	// 支持充值卡充值
	private void UseRechargeCard(String cardno) {
		if (dialog != null) {
			dialog.show();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("CardId", cardno);

		// The server decides whether the card is valid: on success its message is shown and the
		// screen closes, otherwise its message is shown and the screen stays; any exception while
		// reading the reply shows a generic card error.
		new AsyncHttpClient(UseRechargeCard, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result != null) {
					try {
						if (result.getString("state").equals("success")) {
							toast(result.getString("message"));
							finish();
						} else {
							toast(result.getString("message"));
						}
					} catch (Exception e) {
						toast("充值卡充值异常");
					}
				} else {
					toast("充值卡充值失败");
				}
			}
		}).execute(params);

	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////获取充值规则//////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////

	private void loadRechargeRules() {

		if (dialog != null) {
			dialog.show();
		}
		Map<String, String> params = new HashMap<String, String>();
		// Sends the stored longitude, latitude and current city from SPF with the rule request.
		params.put("LONGITUDE", SPF.getLongitude());
		params.put("LATITUDE", SPF.getLatitude());
		params.put("CITY", SPF.getCurrentCity());
		new AsyncHttpClient(RechargeRuleUrl, new AsyncHttpClient.PostRunnable() {

			@Override
			public void run(JSONObject result) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (result != null) {
					try {
						Gson gson = new Gson();
						if (result.getString("state").equals("success")) {
							JSONArray list = result.getJSONObject("content")
									.getJSONArray("rechargerules");

							// The list is cleared before it is filled again, so opening the picker
							// more than once does not add duplicate rules.
							ruleList.clear();
							for (int i = 0; i < list.length(); i++) {
								RechargeRule item = gson.fromJson(list.get(i)
										.toString(), RechargeRule.class);
								ruleList.add(item);
							}
							// The picker only appears after a successful reply; an empty rule
							// array gives a dialog with a title and no items.
							selectRules();
						} else {
							toast(result.getString("message"));
						}
					} catch (Exception e) {
						toast("获取充值规则数据异常");
					}
				} else {
					toast("获取充值规则数据失败");
				}
			}
		}).execute(params);
	}

	private void selectRules() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String title = "选择一个充值类型";
		builder.setTitle(title);
		int i = 0;
		String[] list = new String[ruleList.size()];
		for (RechargeRule item : ruleList) {

			String str = item.getName() + ",最低充值" + item.getLowestmoney();
			// Presented flag 1 labels the bonus in yuan, and any other flag labels it as a
			// percentage.
			if (item.getPresentedflag() == 1) {
				str += ",赠送" + item.getPresented() + "元";
			} else {
				str += ",赠送" + item.getPresented() + "%";
			}

			list[i++] = str;
		}

		builder.setItems(list, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in the items array, and that array was built from ruleList
				// in the same order, so the index points to the rule that was tapped.
				RechargeRule rule = ruleList.get(which);
				selectedRule = rule;
				String str = rule.getName() + ",最低充值" + rule.getLowestmoney();

				if (rule.getPresentedflag() == 1) {
					str += ",赠送" + rule.getPresented();
				} else {
					str += ",赠送" + rule.getPresented() + "%";
				}
				tv_rule.setText(str);
			}
		});
		builder.show();
	}
	/**功能描述：验证用户输入的是否为正确的金额
	*
	*参数描述：@param money
	*
	*@return
	*/
	public boolean isMoney(String money){
        // Allows 0 or a whole number of 1 to 10 digits with no leading zero, plus an optional one
        // or two decimal places: "100", "0.5" and "12.34" match, but "012", "1.", "1.234" and "-5"
        // do not.
        String regex = "^(([1-9]\\d{0,9})|0)(\\.\\d{1,2})?$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(money);
        return m.matches();
	}
}
