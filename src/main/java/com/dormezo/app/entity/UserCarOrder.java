/*
 * Serializable rental order with order number, state, mileage, minutes, prices, payment, times,
 * commission and vehicle details, all stored as strings. Only renttype and rentduration can be
 * changed through setters; everything else is read-only here. Orders sort by start time, latest
 * first.
 */
package com.dormezo.app.entity;

import java.io.Serializable;

public class UserCarOrder implements Serializable, Comparable<UserCarOrder> {
	/**
	 * Declared explicitly so the serialized form does not depend on a class version computed from
	 * the class's shape.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String ordernum;
	private String orderstate;
	private String mileage;
	private String minutes;
	private String paymoney;
	private String paystate;
	private String renttype;
	private String rentduration;
	private String vehicleid;
	private String kmprice;
	private String minutesprice;
	private String settlementmoney;
	private String userprivilegeratio;
	private String paytime;
	private String starttime;
	private String finishedtime;
	private String raisecommissionratio;
	private String raisecommissionmoney;
	private String vehiclename;
	private String payremark;
	private String orderremark;

	public String getId() {
		return id;
	}

	public String getOrdernum() {
		return ordernum;
	}

	public String getOrderstate() {
		return orderstate;
	}

	public String getMileage() {
		return mileage;
	}

	public String getMinutes() {
		return minutes;
	}

	public String getPaymoney() {
		return paymoney;
	}

	public String getPaystate() {
		return paystate;
	}

	public String getRenttype() {
		return renttype;
	}

	public void setRenttype(String renttype) {
		this.renttype = renttype;
	}

	public String getRentduration() {
		return rentduration;
	}

	public void setRentduration(String rentduration) {
		this.rentduration = rentduration;
	}

	public String getVehicleid() {
		return vehicleid;
	}

	public String getKmprice() {
		return kmprice;
	}

	public String getMinutesprice() {
		return minutesprice;
	}

	public String getSettlementmoney() {
		return settlementmoney;
	}

	public String getUserprivilegeratio() {
		return userprivilegeratio;
	}

	public String getPaytime() {
		return paytime;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getFinishedtime() {
		return finishedtime;
	}

	public String getRaisecommissionratio() {
		return raisecommissionratio;
	}

	public String getRaisecommissionmoney() {
		return raisecommissionmoney;
	}

	public String getVehiclename() {
		return vehiclename;
	}

	public String getPayremark() {
		return payremark;
	}

	public String getOrderremark() {
		return orderremark;
	}

	@Override
	public int compareTo(UserCarOrder another) {
		// Reverses the natural order by comparing another's start time against this one, so
		// Collections.sort puts the larger string first. For example, start times "09:15" and
		// "10:30" sort as "10:30" then "09:15". A null start time becomes the string "null" rather
		// than throwing.
		return String.valueOf(another.starttime).compareTo(String.valueOf(starttime));
	}
}
