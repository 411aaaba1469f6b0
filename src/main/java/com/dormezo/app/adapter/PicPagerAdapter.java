/*
 * Feeds a pager with car pictures from an array of URLs, inflating an ImageView for each page and
 * loading it through AsyncBitmapLoader with car_normal as the fallback. An empty array still
 * yields one page, which shows only the placeholder.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dormezo.app.R;
import com.dormezo.app.net.AsyncBitmapLoader;

public class PicPagerAdapter extends PagerAdapter {
	private String[] mValues;
	private Context mContext;
	private LayoutInflater inflater;
	Bitmap bmp = null;

	public PicPagerAdapter(Context context, String[] values) {
		mValues = values;
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// An empty array reports 1, e.g. length 0 gives a single page at position 0; otherwise the
		// count equals the array length.
		return mValues.length == 0 ? 1 : mValues.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Delegates to PagerAdapter, which reports every page as unchanged, so
		// notifyDataSetChanged does not rebuild pages already created.
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The root of car_pic_info must be an ImageView, or the cast fails.
		ImageView view = (ImageView) inflater.inflate(R.layout.car_pic_info,
				null);
		view.setTag(position);
		// This guard keeps the placeholder page from indexing into an empty array.
		if (mValues.length > 0) {
			String url = mValues[position];
			bmp = AsyncBitmapLoader.getMe().loadBitmap(view, url);
			if (bmp != null) {
				view.setImageBitmap(bmp);
				bmp = null;
			} else {
				view.setImageResource(R.drawable.car_normal);
			}
		} else {
			view.setImageResource(R.drawable.car_normal);
		}
		container.addView(view);
		return view;
	}

}
