package com.weldalin.client.utils;

import com.weldalin.client.beans.Driver;

import java.util.Comparator;

public class DriverComparator implements Comparator<Driver> {		
    private static DriverComparator instance = null;
    
    protected DriverComparator() {
    	// Exists only to defeat instantiation.
    }
    
    public static DriverComparator getInstance() {
        if(instance == null) {
            instance = new DriverComparator();
        }
        return instance;
    }

	/**
	 * Sorts by ascending pickup time, then by earlier accept time. Accept times must be non-null
	 * whenever pickup times are equal.
	 */
	public int compare(Driver d1, Driver d2) {
		// Driver object with SMALLER value will be first

		// driver with lowest pickupTime first
		if (d1.getPickupTime() != d2.getPickupTime()) {
			// Only the sign matters: 3 - 7 = -4, so d1 sorts first.
			return (d1.getPickupTime() - d2.getPickupTime());
		} else {
			// if equal pickupTimes, choose earliest accept_time
			return d1.getAcceptTime().compareTo(d2.getAcceptTime());
		}
	}
}
