/*
 * Lists nearby cars, held as Poi objects, in a BaseAdapter whose count and item come from the
 * list, with the position as the id. getView inflates a row or recycles one through a Holder. It
 * fetches the thumbnail through AsyncBitmapLoader with car_normal as the fallback. It then shows
 * the name, per-minute price, address, charge level and range.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.net.AsyncBitmapLoader;

import java.util.List;

public class AdapterForNearCarsList extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Poi> cars;
	private Bitmap bmp;

	public AdapterForNearCarsList(Context context, List<Poi> cars) {
		inflater = LayoutInflater.from(context);
		this.cars = cars;
	}

	@Override
	public int getCount() {
		return cars.size();
	}

	@Override
	public Poi getItem(int pos) {
		return cars.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	class Holder {
		ImageView car_icon;
		TextView name;
		TextView price;
		TextView address;
		TextView power;
		TextView max_trace;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		Holder holder;
		// Inflation and view lookups happen only for a fresh row; a recycled row hands back its
		// Holder from the tag.
		if (v == null) {
			v = inflater.inflate(R.layout.near_cars_list_view_item, null);
			holder = new Holder();
			holder.car_icon = (ImageView) v.findViewById(R.id.car_icon);
			holder.name = (TextView) v.findViewById(R.id.car_name);
			holder.price = (TextView) v.findViewById(R.id.car_price);
			holder.address = (TextView) v.findViewById(R.id.car_address);
			holder.power = (TextView) v.findViewById(R.id.car_power_available);
			holder.max_trace = (TextView) v.findViewById(R.id.car_max_stroke);

			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		// Stamping the position before the load means the view handed to the loader carries its
		// current row rather than a recycled row's old tag.
		holder.car_icon.setTag(pos);
		Poi car = getItem(pos);
		bmp = AsyncBitmapLoader.getMe().loadBitmap(holder.car_icon,
				car.getThumbimageurl());
		// When loadBitmap returns nothing, the placeholder is set explicitly, since a recycled row
		// would otherwise still show another car's picture. bmp is cleared after use so the field
		// holds no bitmap between rows.
		if (bmp != null) {
			holder.car_icon.setImageBitmap(bmp);
			bmp = null;
		} else {
			holder.car_icon.setImageResource(R.drawable.car_normal);
		}
		holder.name.setText(car.getName());
		// The price gets a yuan-per-minute suffix, e.g. 0.5 becomes "0.5元/分钟", and the range gets
		// "Km". Electricity is shown unformatted.
		holder.price.setText(car.getMinutesprice() + "元/分钟");
		holder.address.setText(car.getAddress());
		holder.power.setText(car.getElectricity());
		holder.max_trace.setText(car.getRange() + "Km");
		return v;
	}

}
