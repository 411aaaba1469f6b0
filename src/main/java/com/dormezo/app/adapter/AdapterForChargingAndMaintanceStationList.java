/*
 * Lists charging and maintenance stations from a List of Poi in a plain BaseAdapter, where count
 * and item come straight from that list and the position doubles as the id. getView inflates a row
 * or recycles one and caches its views in a Holder. It asks AsyncBitmapLoader for the thumbnail
 * and falls back to a station drawable when none is returned. It then fills in the name, distance
 * in km, address, service hours and phone number.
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

public class AdapterForChargingAndMaintanceStationList extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<Poi> data;
	private Bitmap bmp;

	public AdapterForChargingAndMaintanceStationList(Context context,
			List<Poi> list) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Poi getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		ImageView car_icon;
		TextView name;
		TextView distance;
		TextView address;
		TextView servicetime;
		TextView phonenum;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a fresh row is inflated and looked up; a recycled convertView already carries its
		// Holder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.charging_maintance_list_view_item, null);
			holder = new Holder();
			holder.car_icon = (ImageView) convertView
					.findViewById(R.id.car_icon);
			holder.name = (TextView) convertView.findViewById(R.id.service_name);
			holder.distance = (TextView) convertView
					.findViewById(R.id.service_distance);
			holder.address = (TextView) convertView
					.findViewById(R.id.service_address);
			holder.servicetime = (TextView) convertView
					.findViewById(R.id.service_time);
			holder.phonenum = (TextView) convertView
					.findViewById(R.id.service_call_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The position is stamped before loadBitmap receives the view, so the view carries the row
		// it now shows; a recycled row would otherwise keep the previous row's tag.
		holder.car_icon.setTag(pos);
		Poi p = getItem(pos);
		bmp = AsyncBitmapLoader.getMe().loadBitmap(holder.car_icon,
				p.getThumbimageurl());
		// The else branch sets the placeholder explicitly, since a recycled row would otherwise
		// keep another station's picture. The shared bmp field is cleared after use so it does not
		// keep the last bitmap referenced between calls.
		if (bmp != null) {
			holder.car_icon.setImageBitmap(bmp);
			bmp = null;
		} else {
			holder.car_icon.setImageResource(R.drawable.maintanance_station_narmal);
		}
		holder.name.setText(p.getName());
		// Distance is concatenated as given, e.g. 3.2 shows as "3.2Km"; no rounding or unit
		// conversion happens here.
		holder.distance.setText(p.getDistance() + "Km");
		holder.address.setText(p.getAddress());
		holder.servicetime.setText(p.getServicetime());
		holder.phonenum.setText(p.getTelephone());
		return convertView;
	}

}
