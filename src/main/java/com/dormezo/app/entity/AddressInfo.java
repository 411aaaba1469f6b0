/*
 * Saved address record with id, short title, address and coordinates stored as strings.
 */
package com.dormezo.app.entity;

public class AddressInfo {
	public String id;
	public String shorttitle;
	public String address;
	public String latitude;
	public String longitude;
}
