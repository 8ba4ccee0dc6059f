/*
 * Handles a press of the call button. If registration passes, it reads and normalises both numbers
 * into Callback's static fields, adds them to the autocompletion histories, sends a connect
 * request and parses the XML reply into a ResponseSet. A null reply, or a code found in the main
 * error table, is turned into an exception, so one catch block shows the message and puts the
 * buttons and status text back to idle. On success the returned GUID is stored on Callback and the
 * status-polling runnable is scheduled on the shared Handler.
 */
package com.velvalin.dialer.callback.gui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.dialer.callback.model.ResponseSet;
import com.velvalin.dialer.callback.utils.GlobalSettings;
import com.velvalin.dialer.callback.utils.NumberFormater;
import com.velvalin.dialer.callback.utils.XMLParser;
import com.velvalin.util.RegstateHelper;
import com.velvalin.util.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class CallButtonListener implements View.OnClickListener {
	
	/**
	 * Most entries kept per number history; when a new number arrives at this size, the oldest
	 * entry (index 0) is dropped first.
	 */
	private static final int LIST_SIZE = 5;
	/**
	 * Delay in milliseconds before the first status poll after a connect; after that the polling
	 * runnable reschedules itself.
	 */
	private static final long REFRESH_TIME = 1500;
	
	private Callback context;
	private Handler mHandler; 
	private Runnable mMessageUpdater;
	private ResponseSet rs;

	public CallButtonListener(Callback context, Handler handler, Runnable messageUpdater) {
		this.context = context;
		mHandler = handler;
		mMessageUpdater = messageUpdater;
	}

	/**
	 * Executes CALL button's actions
	 */
	@Override
	public void onClick(View v) {
		// Without registration nothing is sent and both buttons keep their current state.
		if (!RegstateHelper.getIsRegistered()) {
			RegstateHelper.showErrorToast(context);
			return;
		}		
		
		hideSoftKeyboard();
		// The buttons are switched before the request so a second press cannot start another
		// connect; the catch block reverses this on any failure.
		Callback.CALL_BUTTON.setEnabled(false);
		Callback.HANG_UP_BUTTON.setEnabled(true);
		
		try {
			// The numbers must be stored first, because updateNumberLists and composeUrl read them
			// from Callback's static fields, not from the views.
			getPhoneNumbers();
			updateNumberLists();
			
			rs = XMLParser.parseXML(composeUrl());
			if (rs == null) {
				throw new Exception(context.getResources().getString(R.string.null_error));
			}
			// The text is replaced before the error check, so the exception message shown in the
			// toast is the replaced text.
			rs.setText(GlobalSettings.replaceMessage(rs));
			if (GlobalSettings.MAIN_ERROR_CODES.containsKey(rs.getCode())) { 
					throw new Exception(rs.getText());
			}

			// Reached only when the reply has no main error code; if the reply carries no GUID,
			// obtainUserID changes nothing, but polling still starts.
			obtainUserID();
			startMessageListener();

		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			Callback.CALL_BUTTON.setEnabled(true);
			Callback.HANG_UP_BUTTON.setEnabled(false);
			Callback.STATUS_MSG_FIELD.setText("");
		}
	}	

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(context.findViewById(R.id.call).getWindowToken(), 0);		
 	}
	
	private void startMessageListener() {
		CallbackListener.STOP_FLAG = false;
		// Clearing STOP_FLAG lets the runnable keep rescheduling itself, and counter restarts the
		// hang-up countdown from 1; polling stops when it reaches 3.
		CallbackListener.counter = 1;
		// Any poll already queued is removed first, so repeated presses leave only one chain of
		// polls.
		mHandler.removeCallbacks(mMessageUpdater);
		mHandler.postDelayed(mMessageUpdater, REFRESH_TIME);
	}

	/**
	 * Extracts user GUID from response XML-file 
	 */
	private void obtainUserID() {
		if (rs.getGuid() != null) {
			Callback.GUID = rs.getGuid();
			Callback.STATUS_MSG_FIELD.setText(rs.getText());
			Callback.updateServerStateField();
		}		
	}

	/**
	 * Updates autocomplition lists with entered phone numbers
	 */
	private void updateNumberLists() {
		updateNumList(Callback.SOURCE_FIELD, Callback.SOURCE_NUMBER_LIST, Callback.SOURCE_NR);
		updateNumList(Callback.DEST_FIELD, Callback.DEST_NUMBER_LIST, Callback.DEST_NR);
	}

	/**
	 * Retrieves phone numbers from correspondent number input fields 
	 */
	private void getPhoneNumbers() {
		Callback.SOURCE_NR = NumberFormater.checkAndRemoveDashes(Callback.SOURCE_FIELD.getText().toString());
		Callback.DEST_NR = NumberFormater.checkAndRemoveDashes(Callback.DEST_FIELD.getText().toString());
	}
	
	/**
	 * Composes URL from user account preferences and  phone numbers entered by user
	 * @return URL
	 */
	private URL composeUrl() throws MalformedURLException {
		SettingsManager manager = new SettingsManager(context);
		URL url;
		// With a GUID from an earlier connect, the session is addressed by GUID; without one, the
		// login and password from settings are sent URL-encoded instead.
		if (Callback.GUID != null) {
			String guid = Callback.GUID;
			String sourceNr = Callback.SOURCE_NR;
			String destNr = Callback.DEST_NR;
			String connType = Callback.TYPE;
			
			url = new URL("http://callback.example/vsservices/callback.aspx?" + "guid=" + guid + "&cmd=connect" + 
						"&source=" + sourceNr + "&dest=" + destNr + "&type=" + connType);
				
		} else {
			String login = encodeParam(manager.getUserName());
			String password = encodeParam(manager.getPassword());
			String destNr = Callback.DEST_NR;
			String sourceNr = Callback.SOURCE_NR;
			String connType = Callback.TYPE;	
			
			url = new URL("https://callback.example/vsservices/callback.aspx?" + "login=" + login + "&password=" + password + 
					"&dest=" + destNr + "&source=" + sourceNr + "&type=" + connType);
		}
		return url;
	}

	/**
	 * URL-encodes a query parameter value
	 */
	private static String encodeParam(String value) {
		// Null is returned as it is, and if UTF-8 is reported unsupported the raw value is
		// returned.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Updates each autocomplite list with new records 
	 * @param acTextView - field whose adapter gets refreshed
	 * @param numList - list to update
	 * @param number - number to add
	 */
	private void updateNumList(AutoCompleteTextView acTextView, List<String> numList, String number) {
		// A number already in the list is ignored and keeps its position. Example: with
		// [a,b,c,d,e] and new number f, a is removed, giving [b,c,d,e,f], and the adapter then
		// offers f first.
		if (!numList.contains(number)) {
			if (numList.size() == LIST_SIZE) {
				numList.remove(0);
			}
			numList.add(number);
			context.updateAdapter(acTextView, numList);
		}
	}
}
