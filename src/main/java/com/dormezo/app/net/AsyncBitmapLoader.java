/*
 * Process-wide image loader: loadBitmap returns a cached bitmap at once, or returns null and
 * starts a download on a new thread. When the download finishes, the bitmap is cached and set on
 * the ImageView on the main thread. The view's tag is compared before and after the download so
 * that a recycled row does not get another row's image.
 */
package com.dormezo.app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dormezo.app.utils.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncBitmapLoader {
	private static AsyncBitmapLoader me;
	/**
	 * With sizeOf not overridden, LruCache counts entries, so at most 40 bitmaps stay cached
	 * whatever their size.
	 */
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

	public static synchronized AsyncBitmapLoader getMe() {
		if (me == null) {
			me = new AsyncBitmapLoader();
		}
		return me;
	}

	public Bitmap loadBitmap(final ImageView target, final String url) {
		if (StringUtils.isNullOrEmpty(url)) {
			return null;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			return cached;
		}
		final Object tag = target.getTag();
		new Thread() {

			@Override
			public void run() {
				final Bitmap bmp = download(url);
				if (bmp == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						cache.put(url, bmp);
						Object now = target.getTag();
						// Equal tags, including both null, mean the view still shows the same item
						// it showed when the load began.
						if (tag == null ? now == null : tag.equals(now)) {
							target.setImageBitmap(bmp);
						}
					}
				});
			}
		}.start();
		return null;
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
