/*
 * Small helpers: a short toast, and a check that sends the user to location settings when GPS is
 * off.
 */
package com.dormezo.app.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

public class Utils {

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void openGPS(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Settings open only when the GPS provider is disabled; nothing here turns it on.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// NEW_TASK lets a non-activity context, such as the application, start the settings
			// screen.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
}
