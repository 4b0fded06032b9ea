/*
 * Location helpers. One converts an Android Location to LatLng. The other looks up a street
 * address over HTTP and parses a JSON reply with status, results and address_components into a
 * RevGeoAddress.
 */
package com.weldalin.client.utils;

import android.location.Location;

import com.weldalin.client.beans.LatLng;
import com.weldalin.client.beans.RevGeoAddress;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LocationUtils {
	/**
	 * Reverse geocoding web service (setting geocoder_url), read by ProfiTaxiService with the
	 * other server settings.
	 */
	public static String GEOCODER_URL;

	/**
	 * Applied to both connecting and reading, so one lookup can wait about 20 s before it fails.
	 */
	private static final int TIMEOUT = 10000; // ms

	public static LatLng getGmsLocation(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Asks the address lookup service for the street address of the point. Returns null when
	 * nothing is found or the service fails. Blocks, so it must not run on the UI thread.
	 */
	public static RevGeoAddress getFromLocation(double lat, double lng) {
		HttpURLConnection conn = null;
		try {
			// If GEOCODER_URL is unset, the URL starts with "null?" and has no protocol, so it
			// throws and the catch returns null.
			conn = (HttpURLConnection) new URL(GEOCODER_URL + "?latlng=" + lat + "," + lng).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();

			// Goes on only with status "OK" and at least one result, and uses only the first
			// result.
			JSONObject reply = new JSONObject(body.toString());
			JSONArray results = reply.optJSONArray("results");
			if (!"OK".equals(reply.optString("status")) || results == null || results.length() == 0) {
				return null;
			}
			String street = null, streetNo = null, block = null, locality = null;
			JSONArray components = results.getJSONObject(0).getJSONArray("address_components");
			for (int i = 0; i < components.length(); i++) {
				JSONObject component = components.getJSONObject(i);
				// The types array is searched as JSON text with the quotes included, so a search
				// for "locality" does not match a "sublocality" type.
				String types = component.getJSONArray("types").toString();
				String name = component.getString("long_name");
				// Because of the else-if order, a component listing both route and locality counts
				// as the street only. A later component of the same type overwrites an earlier
				// one.
				if (types.contains("\"route\"")) street = name;
				else if (types.contains("\"street_number\"")) streetNo = name;
				else if (types.contains("\"premise\"")) block = name;
				else if (types.contains("\"locality\"")) locality = name;
			}
			// Without a street, no address is returned, which also keeps getDisplay from getting a
			// null street.
			if (street == null) {
				return null;
			}
			return new RevGeoAddress(street, streetNo, block, locality);
		} catch (Exception e) {
			Log.e("Address lookup failed", e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
