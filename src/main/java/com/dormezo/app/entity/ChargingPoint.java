/*
 * Read-only charging point record with id, name and address strings.
 */
package com.dormezo.app.entity;

public class ChargingPoint {
	private String id;
	private String name;
	private String address;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
