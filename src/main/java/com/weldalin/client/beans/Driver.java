/*
 * Holds one driver's offer as received: id, car number, pickup time, accept time and price, with
 * price kept as a string.
 */
package com.weldalin.client.beans;

import java.util.Date;

public class Driver {
	private long driverId;
	private String carNumber;
	/**
	 * Gets the eta argument of the full constructor, and stays 0 when the empty constructor is
	 * used.
	 */
	private int pickupTime = 0;
	private Date acceptTime;
	private String price;

	/**
	 * References stay null and numbers stay 0 until setters run; price has no setter, so it stays
	 * null on this path.
	 */
	public Driver() {
	}

	public Driver(long driverId, String carNumber, int eta, Date acceptTime, String price) {
		this.driverId = driverId;
		this.carNumber = carNumber;
		this.pickupTime = eta;
		this.acceptTime = acceptTime;
		this.price = price;
	}

	public long getDriverId() {
		return driverId;
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public int getPickupTime() {
		return pickupTime;
	}

	public String getPrice() {
		return price;
	}

	public void setPickupTime(int pickupTime) {
		this.pickupTime = pickupTime;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

}
