/*
 * Holds a pickup address together with its request time, car number, rating and review, all filled
 * through the two constructors; the class has no accessors, and it implements Constants to inherit
 * its constants.
 */
package com.weldalin.client.beans;

import com.weldalin.client.utils.Constants;

import java.util.Date;

public class Address implements Constants
{
    private String pickupStreet = null;

    /* reserved, unused */
    private String                  streetNo    = null;
    private String                  block       = null;
    private String                  entrance    = null;
    private String                  notes       = null;

    private String                  carnumber   = null;

    private long                    requestTime = 0;
    private Date                    acceptTime  = null;

    private int                     rating      = 0;
    private String                  review      = null;

    public Address(String pickupStreet, String title, int tstmsec, String carnumber, int rating, String review)
    {
        this.pickupStreet = pickupStreet;
        // tstmsec arrives as an int and is widened to long, so it can only carry values up to
        // Integer.MAX_VALUE.
        this.requestTime = tstmsec;
        this.carnumber = carnumber;
        this.rating = rating;
        this.review = review;

    }

    /**
     * This constructor fills the reserved address parts but not carnumber, and neither constructor
     * sets acceptTime, which stays null.
     */
    public Address(String pickupStreet, String streetNo, String block, String entrance, String notes,
        String carnumber, int tstmsec, int rating, String review)
    {
        this.pickupStreet = pickupStreet;

        this.streetNo = streetNo;
        this.block = block;
        this.entrance = entrance;
        this.notes = notes;

        this.requestTime = tstmsec;
        this.rating = rating;
        this.review = review;

    }
}
