/*
 * Holds the callback service base URL and three code-to-message tables, and turns a parsed server
 * response into the message to show. loadMultiMaps fills the tables and must run before
 * replaceMessage; until then every lookup misses and the server's own text is returned.
 */
package com.velvalin.dialer.callback.utils;

import com.velvalin.dialer.callback.model.ResponseSet;

import java.util.HashMap;
import java.util.Map;

public abstract class GlobalSettings {

	public static final String BASE_URL = "http://callback-service.example/vsservices/callback.aspx?";

	public static Map<String, String> MAIN_ERROR_CODES = new HashMap<String, String>(5, 5);
	public static Map<String, String> CANCEL_CONN_CODES = new HashMap<String, String>(13, 13);
	public static Map<String, String> REGULAR_CODES = new HashMap<String, String>(7, 7);

	/**
	 * Calling this again only rewrites the same keys with the same values, so repeated calls do
	 * not grow the maps.
	 */
	public static void loadMultiMaps() {
		MAIN_ERROR_CODES.put("2", "Login incorrect");
		MAIN_ERROR_CODES.put("101", "Failed");
		MAIN_ERROR_CODES.put("102", "Autorization Failed");
		MAIN_ERROR_CODES.put("104", "Wrong Parameters");
		MAIN_ERROR_CODES.put("-1", "Server restart");

		CANCEL_CONN_CODES.put("2", "Login incorrect");
		CANCEL_CONN_CODES.put("4", "Hang up");
		CANCEL_CONN_CODES.put("10", "Busy");
		CANCEL_CONN_CODES.put("11", "No answer");
		CANCEL_CONN_CODES.put("12", "Call has been rejected");
		CANCEL_CONN_CODES.put("16", "Insufficient funds");
		CANCEL_CONN_CODES.put("17", "Call ended because of insufficient funds");
		CANCEL_CONN_CODES.put("24", "Wrong source number");
		CANCEL_CONN_CODES.put("25", "Wrong destination number");
		CANCEL_CONN_CODES.put("30", "Destination number ended the call");
		CANCEL_CONN_CODES.put("31", "Source number ended the call");
		CANCEL_CONN_CODES.put("32", "Source number has insufficient funds");
		CANCEL_CONN_CODES.put("33", "Destination number has insufficient funds");

		REGULAR_CODES.put("3", "User registered successful");
		REGULAR_CODES.put("9", "Clients connected");
		REGULAR_CODES.put("26", "Destination is alerting");
		REGULAR_CODES.put("27", "Source is alerting");
		REGULAR_CODES.put("28", "Source number connected");
		REGULAR_CODES.put("29", "Destination number connected");
		REGULAR_CODES.put("103", "Login success");
	}

	/**
	 * Starts from the server text and lets each table override it in turn, so a code found in more
	 * than one table takes the value from the last table checked. For example, code "2" is found
	 * in MAIN_ERROR_CODES and then in CANCEL_CONN_CODES, both giving "Login incorrect", while an
	 * unlisted code such as "5" keeps the response text.
	 */
	public static String replaceMessage(ResponseSet response) {
		String message = response.getText();

		if (MAIN_ERROR_CODES.containsKey(response.getCode())) {
			message = MAIN_ERROR_CODES.get(response.getCode());
		}

		if (CANCEL_CONN_CODES.containsKey(response.getCode())) {
			message = CANCEL_CONN_CODES.get(response.getCode());
		}

		if (REGULAR_CODES.containsKey(response.getCode())) {
			message = REGULAR_CODES.get(response.getCode());
		}

		return message;
	}
}
