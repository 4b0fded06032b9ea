/*
 * Holds one taxi order on the client: pickup address, car number, request time, rating and review,
 * plus the drivers that offered, the accepted driver and the chat history. The driver and chat
 * lists start empty for each order and are handed out directly by their getters, so callers change
 * the order's own lists. orderId, requestId and sqliteRowId are set only through setters after
 * construction. addDriver appends to the driver list and logs the whole list, and removeDriver
 * removes one entry from it.
 */
package com.weldalin.client.beans;

import com.weldalin.client.utils.Constants;
import com.weldalin.client.utils.Log;

import java.util.ArrayList;
import java.util.Date;

public class Order implements Constants {

	private String pickupStreet;
	private String carnumber;

	private long requestTime = 0;
	private Date acceptTime;
	private int rating = 0;
	private String review;

	private Driver acceptedDriver;
	/**
	 * setDrivers can replace this list, and addDriver and removeDriver then work on the new one.
	 */
	private ArrayList<Driver> drivers = new ArrayList<Driver>();

	/**
	 * There is no setter, so this list lasts as long as the order and grows through the reference
	 * from getChatHistory.
	 */
	private ArrayList<ChatMessage> chatHistory = new ArrayList<ChatMessage>();

	/**
	 * Row id in local SQLite database.
	 */
	private long sqliteRowId;

	/**
	 * Zero until setOrderId is called, since neither constructor sets it.
	 */
	private int orderId;

	private String requestId;

	/* unused */
	private String streetNo;
	private String block;
	private String entrance;
	private String notes;

	/**
	 * @param pickupStreet
	 * @param title
	 * @param tstmsec
	 * @param carnumber
	 * @param rating
	 * @param review
	 */
	public Order(String pickupStreet, String title, int tstmsec, String carnumber, int rating, String review) {
		// The title argument is not stored, and the int tstmsec is widened to long.
		this.pickupStreet = pickupStreet;
		this.requestTime = tstmsec;
		this.carnumber =  carnumber;
		this.rating = rating;
		this.review = review;

	}

	/**
	 * @param pickupStreet
	 * @param streetNo
	 * @param block
	 * @param entrance
	 * @param notes
	 * @param title
	 * @param tstmsec
	 * @param rating
	 * @param review
	 * @param carnumber
	 */
	public Order(String pickupStreet, String streetNo, String block, String entrance, String notes, String title,
			long tstmsec, int rating, String review, String carnumber) {
		// This constructor takes tstmsec as a long, so it keeps the full millisecond range.
		this.pickupStreet = pickupStreet;

		this.streetNo = streetNo;
		this.block = block;
		this.entrance = entrance;
		this.notes = notes;

		this.requestTime = tstmsec;
		this.rating = rating;
		this.review = review;
		this.carnumber = carnumber;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int id) {
		this.orderId = id;
	}

	/**
	 * The pickup address is kept in the pickupStreet field, which both constructors set.
	 */
	public String getPickupAddress() {
		return pickupStreet;
	}

	public void setPickupAddress(String pickupAddr) {
		this.pickupStreet = pickupAddr;
	}

	public String getCarnumber() {
		return carnumber;
	}

	public void setCarnumber(String carnumber) {
		this.carnumber = carnumber;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public Date getAcceptTime() {
		return acceptTime;
	}

	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public ArrayList<Driver> getDrivers() {
		return drivers;
	}

	public void setDrivers(ArrayList<Driver> drivers) {
		this.drivers = drivers;
	}

	public Driver getAcceptedDriver() {
		return acceptedDriver;
	}

	public void setAcceptedDriver(Driver acceptedDriver) {
		this.acceptedDriver = acceptedDriver;
	}

	public long getSqliteRowId() {
		return sqliteRowId;
	}

	public void setSqliteRowId(long sqliteId) {
		this.sqliteRowId = sqliteId;
	}

	public ArrayList<ChatMessage> getChatHistory() {
		return chatHistory;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean addDriver(Driver driver) {
		// ArrayList.add always returns true, so the list is logged on every call, duplicates are
		// accepted and true is returned.
		boolean result = this.drivers.add(driver);

		if (result) {
			Log.d("New drivers list:");
			for (Driver d : drivers) {
				Log.d("\t" + d.getDriverId() + "\t" + d.getCarNumber() + "\t" + d.getPickupTime());
			}
		}

		return result;
	}

	public boolean removeDriver(Driver driver) {
		// Driver does not override equals, so this removes the first entry that is the same object
		// and returns false when that object is absent.
		return this.drivers.remove(driver);
	}

}
