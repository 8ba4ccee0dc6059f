/*
 * Removes every hyphen from a number string, so "12-34" becomes "1234".
 */
package com.velvalin.dialer.callback.utils;

public abstract class NumberFormater {

	public static String checkAndRemoveDashes(String number) {
		return number.replaceAll("-", "");
	}
}
