// Stand-in for the Baidu map SDK's BitmapDescriptor: an image resource, decoded on demand.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptor {
	final int resId;
	private Bitmap bitmap;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public Bitmap getBitmap() {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId);
		return bitmap;
	}
}
