/*
 * Application subclass that, on process start, publishes itself as a static singleton. It then
 * initializes preferences, the Baidu map SDK, the image loader and the WeChat API, in that order.
 * getSelf returns null until onCreate has run.
 */
package com.dormezo.app.base;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.dormezo.app.utils.SPF;
import com.dormezo.app.wxapi.WeiChatConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class BaseApplication extends Application {
	private static BaseApplication self;
	private IWXAPI weiChatApi;

	public static BaseApplication getSelf() {
		return self;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		SPF.init(this);
		SDKInitializer.initialize(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		initIWXAPI(this);
	}

	public void initIWXAPI(Context context) {
		weiChatApi = WXAPIFactory.createWXAPI(context, WeiChatConfig.App_ID);
		// The API object is created and registered with the same App_ID; getWeiChatApi returns
		// null before this runs.
		weiChatApi.registerApp(WeiChatConfig.App_ID);
	}

	public IWXAPI getWeiChatApi() {
		return weiChatApi;
	}
}
