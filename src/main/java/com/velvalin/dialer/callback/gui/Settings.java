/*
 * Preference screen for the callback settings that shows each chosen value as its preference's
 * summary. Summaries are set once in onCreate and again on every change, through the listener
 * registered there and removed in onDestroy. The call key is consumed here, so it has no effect on
 * this screen.
 */
package com.velvalin.dialer.callback.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.velvalin.R;

public class Settings extends PreferenceActivity 
					implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);	
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		updateSummaries();		 
	}
	
	public void updateSummaries () {
		// Any value other than "1", including an unset one, shows the second address book label;
		// index 0 of the label array is used only for value 1.
		if (getPreferenceScreen().getSharedPreferences().getString("address_book_selection", "").equals("1")) {
			getPreferenceScreen().findPreference("address_book_selection").setSummary(
					getResources().getTextArray(R.array.add_book_arr)[0]);
		} else {
			getPreferenceScreen().findPreference("address_book_selection").setSummary(
					getResources().getTextArray(R.array.add_book_arr)[1]);
		}
		getPreferenceScreen().findPreference("source_number").setSummary(getPreferenceScreen().
				getSharedPreferences().getString("source_number", ""));
		getPreferenceScreen().findPreference("dest_number").setSummary(getPreferenceScreen().
				getSharedPreferences().getString("dest_number", ""));
		
		// Connection type defaults to "1" when unset, so a missing value shows the first label,
		// whereas a missing address book value shows the second.
		if (getPreferenceScreen().getSharedPreferences().
				getString("connection_type","1").equals("1")) {
			getPreferenceScreen().findPreference("connection_type").setSummary(
					getResources().getTextArray(R.array.conn_types_arr)[0]);
		} else {
			getPreferenceScreen().findPreference("connection_type").setSummary(
					getResources().getTextArray(R.array.conn_types_arr)[1]);
		}
	}
	
	@Override  
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		boolean isEventConsumed = false;
		switch (keyCode) {      
			// Consumed without action, so the hardware call key does nothing while the settings
			// are open.
			case KeyEvent.KEYCODE_CALL:
				isEventConsumed = true;
				break;
			default:
				isEventConsumed = super.onKeyDown(keyCode, event);
				break;
		}
		return isEventConsumed;
	}	
}
