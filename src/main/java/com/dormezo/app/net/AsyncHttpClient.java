/*
 * Posts a form-encoded request to the stored server base URL plus an endpoint path on a background
 * thread and parses the reply as a JSON object. It then hands the result to a PostRunnable on the
 * UI thread. Any failure, including network errors, HTTP error responses and invalid JSON, yields
 * null, so callbacks must handle null.
 */
package com.dormezo.app.net;

import android.os.AsyncTask;

import com.dormezo.app.utils.SPF;
import com.dormezo.app.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsyncHttpClient extends AsyncTask<Map<String, String>, Void, JSONObject> {
	private String url;
	private PostRunnable runnable;

	public interface PostRunnable {
		void run(JSONObject result);
	}

	public AsyncHttpClient(String url, PostRunnable runnable) {
		this.url = url;
		this.runnable = runnable;
	}

	public AsyncHttpClient(String url, PostRunnable runnable, int flag) {
		this(url, runnable);
	}

	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		// The caller's map is copied so that adding UserID does not change it; a missing or null
		// map sends only UserID, when one is stored.
		Map<String, String> map = new HashMap<String, String>();
		if (params.length > 0 && params[0] != null) {
			map.putAll(params[0]);
		}
		// The stored user id is attached whenever present and replaces any caller value under the
		// same key.
		if (!StringUtils.isNullOrEmpty(SPF.getUserId())) {
			map.put("UserID", SPF.getUserId());
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are URL-encoded as UTF-8 and a null value becomes an empty
				// string. For example, a=1 and b=x y encode as a=1&b=x+y, joined in HashMap
				// iteration order.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			byte[] body = sb.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(SPF.getServerUrl() + url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (runnable != null) {
			runnable.run(result);
		}
	}
}
