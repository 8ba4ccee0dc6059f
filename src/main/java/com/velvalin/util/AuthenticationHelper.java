package com.velvalin.util;

import android.content.Context;

import java.io.IOException;

/**
 * Checks a user name and password with the provider's sign-in service and stores them when they
 * are accepted.
 */
public class AuthenticationHelper {
	private final SettingsManager mSettingsManager;
	private final String mUserName;
	private final String mPassword;

	public AuthenticationHelper(Context context, String userName, String password) {
		mSettingsManager = new SettingsManager(context);
		mUserName = userName;
		mPassword = password;
	}

	/** Blocking; true when the service accepted the pair, which is then stored. */
	public boolean receiveCredentials() {
		try {
			String answer = SettingsManager.httpGet(SettingsManager.SECURE_BASE_URL + "signin?user="
					+ SettingsManager.encode(mUserName) + "&password="
					+ SettingsManager.encode(mPassword));
			if (answer.equals("OK")) {
				mSettingsManager.setCredentials(mUserName, mPassword);
				return true;
			}
		} catch (IOException e) {
		}
		return false;
	}
}
