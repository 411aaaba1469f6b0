/*
 * Pages through an array of image paths, one ImageView per page, as a PagerAdapter. Each page asks
 * AsyncBitmapLoader for its bitmap and shows a default drawable when none comes back. That default
 * is car_normal unless the second constructor supplies another resource id.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dormezo.app.R;
import com.dormezo.app.net.AsyncBitmapLoader;

public class AdapterForDetailsPicPager extends PagerAdapter{
	private Context mContext;
	private String[] picPath;
	private int defaultImageResId = R.drawable.car_normal;
	
	public AdapterForDetailsPicPager(Context context, String[] picPaths) {
		super();
		this.mContext = context;
		this.picPath = picPaths;
	}
	/**
	 * Chains to the first constructor and then replaces the placeholder, so passing a station
	 * drawable id shows that image instead of car_normal.
	 */
	public AdapterForDetailsPicPager(Context context, String[] picPaths, int defaultImgId){
		this(context, picPaths);
		this.defaultImageResId = defaultImgId;
	}
	
	@Override
	public int getCount() {
		return picPath.length;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity comparison
		// is enough.
		return view == object;
	}

	// 创建每一页的图片视图并加到 ViewGroup 中

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		ImageView imageView = new ImageView(mContext);
		// The page index is set as the tag before the loader receives the view.
		imageView.setTag(pos);
		Bitmap bmp = AsyncBitmapLoader.getMe().loadBitmap(imageView, picPath[pos]);
		if(bmp != null) {
			imageView.setImageBitmap(bmp);
		}else {
			imageView.setImageResource(defaultImageResId);
		}
		container.addView(imageView);
		return imageView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem added, because the key object is that view.
		container.removeView((View) object);
	}
}
