// Stand-in for the Baidu map SDK's online suggestion search: matches the keyword as a substring of the
// names in the "places" array [{name, latitude, longitude}] of the JSON file set by setPlacesFile, nearest
// to the option's location first, and answers on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
	private static String placesFile;
	private OnGetSuggestionResultListener listener;

	public static void setPlacesFile(String path) {
		placesFile = path;
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		final List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
		String key = option.keyword == null ? "" : option.keyword.trim();
		if (!key.isEmpty() && placesFile != null) {
			try {
				JSONArray places = new JSONObject(new String(Files.readAllBytes(Paths.get(placesFile)), StandardCharsets.UTF_8)).getJSONArray("places");
				for (int i = 0; i < places.length(); i++) {
					JSONObject p = places.getJSONObject(i);
					if (!p.getString("name").contains(key))
						continue;
					SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
					info.key = p.getString("name");
					info.city = option.city;
					info.pt = new LatLng(p.getDouble("latitude"), p.getDouble("longitude"));
					found.add(info);
				}
			} catch (Exception e) {
				found.clear();
			}
		}
		final LatLng from = option.location;
		if (from != null)
			found.sort((a, b) -> Double.compare(distance(from, a.pt), distance(from, b.pt)));
		// Even with no match or an unreadable file, the listener gets a result whose list is empty
		// rather than null, whereas the real search may give a null list.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onGetSuggestionResult(new SuggestionResult(found));
		});
		return true;
	}

	private static double distance(LatLng a, LatLng b) {
		double dx = (a.longitude - b.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
		return dx * dx + (a.latitude - b.latitude) * (a.latitude - b.latitude);
	}

	public void destroy() {
		listener = null;
	}
}
