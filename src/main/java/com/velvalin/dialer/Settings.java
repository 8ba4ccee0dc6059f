/*
 * Preference screen loaded from R.layout.settings that also binds to IPJSIPService. It shows the
 * stored user name and voice values as summaries and updates them on every preference change. When
 * the screen stops, it warns if the user name or password is empty and then asks the service to
 * register with the current settings.
 */
package com.velvalin.dialer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.SettingsManager;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "Settings";

	/**
	 * This stays null until the binding connects and again after a disconnect, in which case
	 * onStop skips registration.
	 */
	private IPJSIPService mService;
	/**
	 * Used to fetch IPJSIPService.
	 */
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IPJSIPService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			bindService(new Intent(IPJSIPService.class.getName()), mConn,
					Context.BIND_AUTO_CREATE);
			addPreferencesFromResource(R.layout.settings);
			// Registering the listener makes onSharedPreferenceChanged refresh the summaries after
			// each edit.
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			updateSummaries();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot create the settings screen", ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConn);
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
			// Validation only shows a toast and does not stop the register call below.
			validateSettings();
			if (mService != null) {
				mService.register();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot register account: remote exception");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_CALL:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updateSummaries();

	}

	@SuppressWarnings("deprecation")
	private void updateSummaries() {
		// Each summary shows the stored value, or the default summary string when the key has
		// never been set.
		getPreferenceScreen().findPreference("settings_key_user_name").setSummary(
				getPreferenceScreen().getSharedPreferences().getString(
						"settings_key_user_name",
						getString(R.string.settings_key_user_name_summary)));

		getPreferenceScreen().findPreference("settings_key_voice").setSummary(
				getPreferenceScreen().getSharedPreferences().getString(
						"settings_key_voice",
						getString(R.string.settings_key_voice_summary)));
	}

	private void validateSettings() {
		SettingsManager settingsManager = new SettingsManager(this);
		String error = null;
		// The user name is checked first, so when both are empty only the user name error is
		// shown.
		if (isNullOrEmpty(settingsManager.getUserName())) {
			error = getString(R.string.error_empty_username);
		} else if (isNullOrEmpty(settingsManager.getPassword())) {
			error = getString(R.string.error_empty_password);
		}

		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNullOrEmpty(String string) {
		// Whitespace is not treated as empty, so a value of one space passes validation.
		return string == null || string.equals("");
	}
}
