/*
 * Shows a splash image fetched from the server for three seconds, then opens MainActivity and
 * closes itself. The image request and the timer run independently. If the response is late or
 * fails, the switch to MainActivity still happens when the delay ends, and any error while
 * handling the response is swallowed. onDestroy removes pending callbacks, so a destroyed splash
 * does not launch MainActivity.
 */
package com.dormezo.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.dormezo.app.net.AsyncHttpClient;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 闪屏页
 * 
 */

public class SplashActivity extends BaseActivity {
	private ImageView iv_splash;
	private DisplayImageOptions dilOptions;
	private String url;
	private Gson gson = new Gson();
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.splash, 0);
		initData();
		initView();
	}

	// 初始化数据
	private void initData() {
		// Images are cached in memory and on disk, and car_normal is shown when the url is empty
		// or loading fails. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		dilOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.car_normal)
				.showImageOnFail(R.drawable.car_normal)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initView() {
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
		getImage();
		setSleep();
	}
	
	private void getImage(){
		Map<String, String> params = new HashMap<String, String>();
		new AsyncHttpClient(
				"AppStratingImages",
				new AsyncHttpClient.PostRunnable() {

					@Override
					public void run(JSONObject result) {
						try {
							// The response is expected to have state "success" and
							// content.startimage holding the image fields. A missing key throws,
							// the catch below absorbs it, and the layout's own image stays in
							// place.
							if (null != result
									&& result.getString("state").equals(
											"success")) {
								PicInfo info = gson.fromJson(
										result.getJSONObject("content")
												.getJSONObject("startimage")
												.toString(), PicInfo.class);
								ImageLoader.getInstance().displayImage(
										info.url,
										iv_splash,
										dilOptions);
							}
						} catch (Exception e) {
						}
					}
				}).execute(params);
	}

	private void setSleep() {
		// The 3000 ms delay starts when initView runs, whether or not the image has arrived.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				startActivityForAnima(new Intent(SplashActivity.this,
						MainActivity.class));
				finish();
			}
		}, 3000);
	}
	@Override
	protected void onDestroy() {
		// Removing every pending callback before super.onDestroy keeps the delayed runnable from
		// starting MainActivity after the splash is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Gson target for startimage. Gson fills mark and url from JSON keys with those same names.
	 */
	class PicInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		public String mark, url;
	}
}
