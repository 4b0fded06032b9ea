/*
 * Carries a street address between screens as a Parcelable. getDisplay builds the one-line pickup
 * text from street, number and block, and leaves locality out.
 */
package com.weldalin.client.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The street address of a map point, as the address lookup returns it. Absent parts are null.
 */
public class RevGeoAddress implements Parcelable {
	private static final String BLOCK_LABEL = "Bl. ";

	private String street;
	private String streetNo;
	private String block;
	private String locality;

	public RevGeoAddress(String street, String streetNo, String block, String locality) {
		this.street = street;
		this.streetNo = streetNo;
		this.block = block;
		this.locality = locality;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNo() {
		return streetNo;
	}

	/**
	 * The block with its label in front, e.g. "Bl. 7", or null when there is none.
	 */
	public String getBlock() {
		return block == null ? null : BLOCK_LABEL + block;
	}

	public String getLocality() {
		return locality;
	}

	/**
	 * The text shown for the pickup point, e.g. "Main Street 12, Bl. 7".
	 */
	public String getDisplay() {
		// street must not be null, because a StringBuilder built from a null String throws;
		// getFromLocation only creates an address once it has found a street. With street "Oak",
		// no number and block "B2", this gives "Oak, Bl. B2".
		StringBuilder sb = new StringBuilder(street);
		if (streetNo != null) {
			sb.append(" ").append(streetNo);
		}
		if (block != null) {
			// Goes through getBlock, so the label is added exactly once.
			sb.append(", ").append(getBlock());
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel: street, number, block,
		// locality. Swapping one side scrambles the fields.
		dest.writeString(street);
		dest.writeString(streetNo);
		dest.writeString(block);
		dest.writeString(locality);
	}

	public static final Parcelable.Creator<RevGeoAddress> CREATOR = new Parcelable.Creator<RevGeoAddress>() {
		public RevGeoAddress createFromParcel(Parcel in) {
			return new RevGeoAddress(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public RevGeoAddress[] newArray(int size) {
			return new RevGeoAddress[size];
		}
	};
}
