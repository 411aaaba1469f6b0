/*
 * Serializable vehicle record with prices per minute, day, week, month and year, plus image,
 * distance, range, electricity, address, remarks and transport information, all stored as strings.
 * Only the five price fields have setters, so pricing can be changed while the other fields stay
 * read-only.
 */
package com.dormezo.app.entity;

import java.io.Serializable;

public class Vehicle implements Serializable {
	/**
	 * Declared explicitly so deserialization does not rely on a computed class version when the
	 * object is passed between components.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Prices are strings, so any arithmetic on them requires the caller to parse them first.
	 */
	private String minutesprice;
	private String daysprice;
	private String weeksprice;
	private String monthsprice;
	private String yearsprice;
	private String detailsimg;
	private String distance;
	private String range;
	private String electricity;
	private String address;
	private String vehicleremark;
	private String pricesystem;
	private String transportinformation;

	public String getId() {
		return id;
	}

	public String getMinutesprice() {
		return minutesprice;
	}

	public void setMinutesprice(String minutesprice) {
		this.minutesprice = minutesprice;
	}

	public String getDaysprice() {
		return daysprice;
	}

	public void setDaysprice(String daysprice) {
		this.daysprice = daysprice;
	}

	public String getWeeksprice() {
		return weeksprice;
	}

	public void setWeeksprice(String weeksprice) {
		this.weeksprice = weeksprice;
	}

	public String getMonthsprice() {
		return monthsprice;
	}

	public void setMonthsprice(String monthsprice) {
		this.monthsprice = monthsprice;
	}

	public String getYearsprice() {
		return yearsprice;
	}

	public void setYearsprice(String yearsprice) {
		this.yearsprice = yearsprice;
	}

	public String getDetailsimg() {
		return detailsimg;
	}

	public String getDistance() {
		return distance;
	}

	public String getRange() {
		return range;
	}

	public String getElectricity() {
		return electricity;
	}

	public String getAddress() {
		return address;
	}

	public String getVehicleremark() {
		return vehicleremark;
	}

	public String getPricesystem() {
		return pricesystem;
	}

	public String getTransportinformation() {
		return transportinformation;
	}
}
