// Stand-in for the Baidu location SDK's BDLocation: a position fix (no address: street and city are null).
package com.baidu.location;

public class BDLocation {
	private double latitude, longitude;
	private float radius;

	public BDLocation() {
	}

	BDLocation(double latitude, double longitude, float radius) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getStreet() {
		return null;
	}

	public String getCity() {
		return null;
	}
}
