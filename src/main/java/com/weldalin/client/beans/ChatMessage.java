/*
 * Holds one chat line with its delivery state. Each new instance draws the next id from a
 * process-wide counter, so ids start at 1 and never repeat within a run.
 */
package com.weldalin.client.beans;

/**
 * One chat line between the passenger and the driver. A new message is the passenger's and gets
 * its own message id, which the driver's ack refers to.
 */
public class ChatMessage {
	/**
	 * Shared by all instances and touched only by nextMsgId, under the class lock, so two threads
	 * creating messages at once get different ids.
	 */
	private static int lastMsgId = 0;

	private String msg;
	private long timestamp;
	private String carNumber;
	private String userId;
	private int msgId;
	/**
	 * Defaults to true, so a message counts as the passenger's until setClientMsg(false) is
	 * called.
	 */
	private boolean clientMsg = true;
	private boolean ackByDriver = false;
	private boolean ackByDriverExpired = false;

	public ChatMessage(String msg, long timestamp) {
		this.msg = msg;
		this.timestamp = timestamp;
		this.msgId = nextMsgId();
	}

	private static synchronized int nextMsgId() {
		return ++lastMsgId;
	}

	public String getMsg() {
		return msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getMsgId() {
		return msgId;
	}

	/**
	 * Replaces the id drawn from the counter; the counter itself is not moved.
	 */
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public boolean isClientMsg() {
		return clientMsg;
	}

	public void setClientMsg(boolean clientMsg) {
		this.clientMsg = clientMsg;
	}

	public boolean isAckByDriver() {
		return ackByDriver;
	}

	public void setAckByDriver(boolean ackByDriver) {
		this.ackByDriver = ackByDriver;
	}

	public void setAckByDriverExpired(boolean ackByDriverExpired) {
		this.ackByDriverExpired = ackByDriverExpired;
	}
}
