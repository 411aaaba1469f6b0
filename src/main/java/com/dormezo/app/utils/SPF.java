/*
 * Keeps app settings and the login in the private shared preferences file named dormezo, through
 * static getters and setters. init must run before any other call, because every method goes
 * through sp and throws a NullPointerException while it is unset. Login state is derived from the
 * stored user id.
 */
package com.dormezo.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormezo.app.net.NetConst;

public class SPF {
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences("dormezo", Context.MODE_PRIVATE);
	}

	private static void put(String key, String value) {
		// commit writes to storage before returning.
		sp.edit().putString(key, value).commit();
	}

	public static String getServerUrl() {
		return sp.getString("server_url", NetConst.SERVER_URL);
	}

	public static void setServerUrl(String url) {
		put("server_url", url);
	}

	public static String getUserId() {
		return sp.getString("user_id", "");
	}

	public static void setUserId(String id) {
		put("user_id", id);
	}

	public static String getUserPhone() {
		return sp.getString("user_phone", "");
	}

	public static void setUserPhone(String phone) {
		put("user_phone", phone);
	}

	public static boolean isLogin() {
		// An id that is null, empty or whitespace only counts as logged out.
		return !StringUtils.isNullOrEmpty(getUserId());
	}

	public static void logout() {
		// Removes the id and phone in one commit; the server URL, location, city and address are
		// kept.
		sp.edit().remove("user_id").remove("user_phone").commit();
	}

	public static String getLatitude() {
		return sp.getString("latitude", "39.915");
	}

	public static void setLatitude(String latitude) {
		put("latitude", latitude);
	}

	public static String getLongitude() {
		return sp.getString("longitude", "116.404");
	}

	public static void setLongitude(String longitude) {
		put("longitude", longitude);
	}

	public static String getCurrentCity() {
		return sp.getString("current_city", "");
	}

	public static void setCurrentCity(String city) {
		put("current_city", city);
	}

	public static String getCurrentAddress() {
		return sp.getString("current_address", null);
	}

	public static void setCurrentAddress(String address) {
		put("current_address", address);
	}
}
