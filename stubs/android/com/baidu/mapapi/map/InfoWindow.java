// Stand-in for the Baidu map SDK's InfoWindow (the map never shows one; BaiduMap.hideInfoWindow has nothing to hide).
package com.baidu.mapapi.map;

public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
