/*
 * Serializable place with a name, latitude and longitude as doubles.
 */
package com.dormezo.app.entity;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public double Lat;
	public double Lng;
}
