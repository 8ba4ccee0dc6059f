package com.velvalin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvalin.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Reads and writes the app's settings, and asks the provider's web services for the balance and
 * the licence activation.
 */
public class SettingsManager {
	/** Base of the provider's web services: activation and rates. */
	public static final String BASE_URL = "http://m.dialer.example/api/";
	/** The same services over TLS, for sign-in and balance, which carry the password. */
	public static final String SECURE_BASE_URL = "https://m.dialer.example/api/";

	private static final String KEY_USER_NAME = "settings_key_user_name";
	private static final String KEY_PASSWORD = "settings_key_password";
	private static final String KEY_VOICE = "settings_key_voice";
	private static final String KEY_TONES = "settings_key_tones";
	private static final String KEY_VIBRATION = "settings_key_vibration";
	private static final String KEY_ACTIVATED = "activated";

	private SharedPreferences mPrefs;

	public SettingsManager(Context context) {
		PreferenceManager.setDefaultValues(context, R.layout.settings, false);
		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getCredentialsSet() {
		return !MessageUtils.isNullOrEmpty(getUserName())
				&& !MessageUtils.isNullOrEmpty(getPassword());
	}

	public String getUserName() {
		return mPrefs.getString(KEY_USER_NAME, "");
	}

	public String getPassword() {
		return mPrefs.getString(KEY_PASSWORD, "");
	}

	public void setCredentials(String userName, String password) {
		mPrefs.edit().putString(KEY_USER_NAME, userName)
				.putString(KEY_PASSWORD, password).commit();
	}

	public String getVoiceNumber() {
		return mPrefs.getString(KEY_VOICE, "");
	}

	public boolean getIsKeyVibrationEnabled() {
		return mPrefs.getBoolean(KEY_VIBRATION, false);
	}

	public boolean getAreKeyTonesEnabled() {
		return mPrefs.getBoolean(KEY_TONES, true);
	}

	public boolean getIsActivated() {
		return mPrefs.getBoolean(KEY_ACTIVATED, false);
	}

	/** Blocking; the account balance, or null when it cannot be had. */
	public String getBalance() {
		try {
			String balance = httpGet(SECURE_BASE_URL + "balance?user=" + encode(getUserName())
					+ "&password=" + encode(getPassword()));
			return balance.equals("DENIED") ? null : balance;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Blocking; asks the licence service whether the serial is valid and stores the activation
	 * when it is. Throws IOException when the service cannot be reached.
	 */
	public boolean activate(String serial) throws IOException {
		boolean accepted = httpGet(BASE_URL + "activate?serial=" + encode(serial)).equals("OK");
		if (accepted) {
			mPrefs.edit().putBoolean(KEY_ACTIVATED, true).commit();
		}
		return accepted;
	}

	/** Plain GET; the trimmed body text. */
	public static String httpGet(String url) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8").trim();
		} finally {
			in.close();
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
