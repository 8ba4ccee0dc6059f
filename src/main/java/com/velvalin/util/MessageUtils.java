package com.velvalin.util;

import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;

/**
 * Small text helpers shared by the screens.
 */
public class MessageUtils {

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.equals("");
	}

	/** The name of the contact with this number, or the number itself. */
	public static String overwriteWithUserName(String number) {
		Contact contact = ContactsRepository.getInstance().fetch(number);
		if (contact != null && !isNullOrEmpty(contact.getName())) {
			return contact.getName();
		}
		return number;
	}

	/** Milliseconds as m:ss, or h:mm:ss from one hour on. */
	public static String formatElapsedTime(long millis) {
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
