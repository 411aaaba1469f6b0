/*
 * Serializable map point of interest that is passed between screens as the "poi" Intent extra. All
 * its values are strings except type, the HomeFragment page it belongs to. Only id and type have
 * setters; the other fields are never assigned in this class.
 */
package com.dormezo.app.entity;

import com.dormezo.app.slideview.fragment.HomeFragment;

import java.io.Serializable;

public class Poi implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String latitude;
	private String longitude;
	private String address;
	private String thumbimageurl;
	private String minutesprice;
	private String electricity;
	private String range;
	private String distance;
	private String servicetime;
	private String telephone;
	/**
	 * Callers set this to mark which home page, such as NEAR_CAR, the point belongs to.
	 */
	private HomeFragment.Page type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public String getThumbimageurl() {
		return thumbimageurl;
	}

	public String getMinutesprice() {
		return minutesprice;
	}

	public String getElectricity() {
		return electricity;
	}

	public String getRange() {
		return range;
	}

	public String getDistance() {
		return distance;
	}

	public String getServicetime() {
		return servicetime;
	}

	public String getTelephone() {
		return telephone;
	}

	public HomeFragment.Page getType() {
		return type;
	}

	public void setType(HomeFragment.Page type) {
		this.type = type;
	}
}
