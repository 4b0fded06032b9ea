/*
 * Holds shared constants: message type names, keys for payload and intent extras, and int request
 * codes. All are public static final. Several keys share a literal value, such as lat or
 * request_id, so their meaning comes from where a constant is used rather than from its name.
 */
package com.weldalin.client.utils;

public class Payload {
	/**
	 * Values are matched exactly, so case and spacing matter: some use spaces instead of
	 * underscores, and BYE is capitalised.
	 */
	public static final String ACCOUNT_BANNED = "account_banned";
	public static final String ACCOUNT_EXISTING = "account existing";
	public static final String APPLICATION_CLOSED = "application_closed";
	public static final String BUZZ = "buzz";
	public static final String BYE = "Bye";
	public static final String CHATMSG = "chatmsg";
	public static final String CHATMSG_ACK = "chatmsg_ack";
	public static final String CLIENT_INSERT = "client_insert";
	public static final String CLIENT_LOGIN = "client_login";
	public static final String CLIENT_NOT_REGISTERED = "client_not_registered";
	public static final String CLIENT_UPDATE = "client_update";
	public static final String COMING_IN_0 = "coming_in_0";
	public static final String COMING_IN_2 = "coming_in_2";
	public static final String COMING_IN_5 = "coming_in_5";
	public static final String EVENT = "event";
	public static final String FETCH_REQUEST_INFO = "fetch_request_info";
	public static final String KEEP_ALIVE = "keep_alive";
	public static final String LOGIN_ACCEPTED = "login_accepted";
	public static final String LOGIN_REJECTED = "login_rejected";
	public static final String MESSAGE = "message";
	public static final String NEW_ACCOUNT = "new account";
	public static final String NO_CAR_AVAILABLE = "no_car_available";
	public static final String PICKUP = "pickup";
	public static final String POSITION_UPDATE = "position_update";
	public static final String REGISTRATION_FAILED = "registration_failed";
	public static final String REGISTRATION_ACCEPTED = "registration_accepted";
	public static final String REQUEST_ACCEPTED = "request_accepted";
	public static final String REQUEST_CANCEL = "request_cancel";
	public static final String SETTINGS_CHANGED = "settings changed";
	public static final String TAXI_REQUEST = "taxi_request";
	public static final String TAXI_REQUEST_FAILED = "taxi_request_failed";
	public static final String TIMEOUT_ACCEPT = "timeout_accept";
	public static final String UPDATE_ACCEPTED = "update_accepted";
	public static final String UPDATE_FAILED = "update_failed";

	// PAYLOAD EXTRAS
	public static final String LAT = "lat";
	/**
	 * LON is "lon" while EXTRA_LNG below is "lng", so the two key sets are not interchangeable for
	 * longitude.
	 */
	public static final String LON = "lon";
	public static final String COORDS = "geo coordinates";
	public static final String PICKUP_POINT_COORDS = "pickup point coordinates";
	public static final String DESTINATION_POINT_COORDS = "destination point coordinates";
	public static final String DRIVER_ID = "driver_id";
	public static final String REQUEST_ID = "request_id";
	public static final String DRIVER_ACCEPTED = "driver_accepted";
	public static final String DRIVER_REJECTED = "driver_rejected";

	/**
	 * Intent extra keys; FavsPopupWindow passes street, street_no, block, entrance, notes, lat and
	 * lng as literal strings with these same values.
	 */
	public static final String EXTRA_ID = "_id";
	public static final String EXTRA_DATE = "date";
	/**
	 * Same value as REQUEST_ID, so either constant reads the same extra.
	 */
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_STREET = "street";
	/**
	 * The extra is street_no, although the favourites column it is filled from is street_number.
	 */
	public static final String EXTRA_STREET_NO = "street_no";
	public static final String EXTRA_BLOCK = "block";
	public static final String EXTRA_ENTRANCE = "entrance";
	public static final String EXTRA_NOTES = "notes";
	/**
	 * Shares "lat" with LAT above.
	 */
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LNG = "lng";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_CAR_NUMBER = "car_number";
	public static final String EXTRA_RATING = "rating";
	public static final String EXTRA_REVIEW = "review";
	public static final String EXTRA_RATED = "rated";
	public static final String EXTRA_IS_TAXI_ARRIVED = "is_taxi_arrived";
	
	/**
	 * Each int code has a distinct value, so a receiver can tell them apart by value alone.
	 */
	public static final int CODE_SETUP_CONNECTION = 0;
	public static final int CODE_DEFAULT_WRITE_REQUEST = 1;
	public static final int CODE_APPLICATION_CLOSED = 2;
	public static final int CODE_RECEIVE_MESSAGE = 10;
	public static final int POLL_ORDER = 11;
	
	// Login response length
	public final static int LOGIN_RESPONSE_NUMBER_OF_FIELDS = 5;
	public final static String EXTRA_CHATMSG_FROM_DRIVER = "chatmsg_from_driver";
	public static final String POST_REVIEW = "post_review";
}
