// Stand-in for the WeChat SDK's WXAPIFactory (billing): a pay request is answered by starting the app's
// <package>.wxapi.WXPayEntryActivity with the answer, errCode -2 (cancelled) unless a test called setPayAnswer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Unlike the WeChat SDK, this never opens WeChat: appId is ignored, registerApp always succeeds,
 * and a PayReq is answered at once with payAnswer.
 */
public class WXAPIFactory {
	private static volatile int payAnswer = -2;

	public static void setPayAnswer(int errCode) {
		payAnswer = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof PayReq))
				return false;
			String pkg = context.getPackageName();
			Intent it = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("wx_type", 5);
			it.putExtra("wx_errcode", payAnswer);
			context.startActivity(it);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra("wx_type", 0) != 5 || !intent.hasExtra("wx_errcode"))
				return false;
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra("wx_errcode", -1);
			handler.onResp(resp);
			return true;
		}
	}
}
