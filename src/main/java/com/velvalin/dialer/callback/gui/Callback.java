/*
 * Main callback screen. It keeps its views, the entered numbers, the session GUID and the number
 * histories in public static fields that the listener classes read and write directly, so those
 * fields are usable only after onCreate has run. onCreate loads the histories from files before
 * the input fields build adapters from them. onStart refills numbers from preferences, reloads
 * account settings and clears the GUID. onPause writes the histories back, and onStop sends an end
 * command for any open session. Contacts are picked with startActivityForResult, using the target
 * field's request code, and onActivityResult routes the chosen number back to that field.
 */
package com.velvalin.dialer.callback.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.dialer.callback.utils.FileHandler;
import com.velvalin.dialer.callback.utils.GlobalSettings;
import com.velvalin.dialer.callback.utils.XMLParser;
import com.velvalin.util.RegstateHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Callback extends Activity {
	
	/**
	 * Item id that onOptionsItemSelected matches to open the settings screen.
	 */
	public static final int SETTINGS_MENU_ID = Menu.FIRST;
	public static Button CALL_BUTTON;
	public static Button HANG_UP_BUTTON;
	public static TextView STATUS_MSG_FIELD;
	public static TextView SERVER_STATUS_VIEW;
	public static TextView ACC_STATE_VIEW;
	public static AutoCompleteTextView SOURCE_FIELD;
	public static AutoCompleteTextView DEST_FIELD;
	/**
	 * Connection type sent as the type parameter; it is set only when the preference exists,
	 * otherwise it keeps its previous value.
	 */
	public static String TYPE;
	/**
	 * Session id returned on connect. Null means no session, and this decides the connect URL
	 * form, the end request in onStop and the server state text.
	 */
	public static String GUID;
	public static String SOURCE_NR;
	public static String DEST_NR;
	/**
	 * Number histories, oldest first, shared with CallButtonListener; updateAdapter shows them in
	 * reverse.
	 */
	public static List<String> SOURCE_NUMBER_LIST;
	public static List<String> DEST_NUMBER_LIST;
	
	/**
	 * Request codes for the contact picker; onActivityResult uses them to choose which field
	 * receives the number.
	 */
	private static final int SOURCE_CONTACT = 0;
	private static final int DEST_CONTACT = 1;
	
	/**
	 * Picker type from preferences; it stays 0 until the address_book_selection preference is set,
	 * and 0 matches no case in retrievePhoneNumber or setNumberFromPhoneBook.
	 */
	private int phoneBookType;
	private Handler mHandler;
	private Runnable mMessageUpdater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callback_layout);
		// The response tables are loaded before any listener can look up a response code.
		GlobalSettings.loadMultiMaps();
		
		mHandler = new Handler();
		// A single runnable and Handler are shared with CallButtonListener, so its removeCallbacks
		// and postDelayed act on the same instance.
		mMessageUpdater = new CallbackListener(this, mHandler);
		
		// Must run before the field setup, which builds adapters from these lists.
		loadAutocompletionLists();
		initStatusFields();
		initSourceNumberField();
		initDestNumberField();
		initCallButton();
		initHangUpButton();
		initMessageField();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Runs each time the screen is started, but a fixed number is written only into a field
		// that is still empty.
		loadFixedNumbers(sharedPrefs);
		loadUserAccountData(sharedPrefs);
		// The status text follows GUID, which loadUserAccountData has just cleared.
		updateServerStateField();
	}
		
	@Override
	protected void onPause() {
		//Writes autocomplition lists to files
		saveAutocompletionLists();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		StringBuffer stringBuffer = new StringBuffer();
		// An open session is ended on the server when the activity stops; errors are swallowed so
		// that super.onStop is still reached.
		if (GUID != null) {
			stringBuffer.append("http://callback.example/vsservices/callback.aspx?");
			stringBuffer.append("guid=");
			stringBuffer.append(GUID);
			stringBuffer.append("&cmd=end");
			
			try {
				XMLParser.parseXML(new URL(stringBuffer.toString()));
			} catch (Exception e) {}
		}			
		super.onStop();
	}
	
	/**
	 * Receives data from phone book and set it to correspondent input field
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is the contactType passed to startActivityForResult; a cancelled pick
		// leaves the field unchanged.
		switch (requestCode) {
			case SOURCE_CONTACT:
				if (resultCode == RESULT_OK) {
					setNumberFromPhoneBook(data, SOURCE_FIELD);
				}
				break;
					    
			case DEST_CONTACT:
				if (resultCode == RESULT_OK) {
					setNumberFromPhoneBook(data, DEST_FIELD);
				}
				break;
			}
	}	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The menu is built once with a single settings entry; the result of the default handling
		// is passed through.
		menu.add(0, SETTINGS_MENU_ID, 0, "Settings").setIcon(R.drawable.settings);
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SETTINGS_MENU_ID:
			try {
				Intent settingsActivity = new Intent(this, Settings.class);         
				startActivity(settingsActivity);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
		// Returns true for every item, including ids that are not handled.
		return true;
	}
	
	/**
	 * Enables phone button to work as call button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean isEventConsumed = true;
		switch (keyCode) {     
			// The hardware call key acts as a press of the call button and is consumed; all other
			// keys go to the default handling.
			case KeyEvent.KEYCODE_CALL:
				CALL_BUTTON.performClick();
				break;
		    default:
			   isEventConsumed = super.onKeyDown(keyCode, event);
			   break;
		}
		return isEventConsumed;
	}
	
	/**
	 * Writes autocomplition list to files preferencably for future use
	 */
	private void saveAutocompletionLists() {
		try {
			// These file names must match the ones read in loadAutocompletionLists, or the
			// histories will not carry over.
			FileHandler.writeList(SOURCE_NUMBER_LIST, "sourcenumbers.dat", this);
			FileHandler.writeList(DEST_NUMBER_LIST, "destnumbers.dat", this);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Inits message filed responsible for user responsens reflection  
	 */
	private void initMessageField() {
		STATUS_MSG_FIELD = (TextView) findViewById(R.id.statusMsg);
		
	}

	/**
	 * Inits status fields 
	 */
	private void initStatusFields() {
		SERVER_STATUS_VIEW = (TextView) findViewById(R.id.server_state);
		ACC_STATE_VIEW = (TextView) findViewById(R.id.account_state);
	}
	
	/**
	 * Inits hang up button 
	 */
	private void initHangUpButton() {
		HANG_UP_BUTTON = (Button) findViewById(R.id.hangup);
		// Hang-up starts disabled; CallButtonListener enables it once a call begins.
		HANG_UP_BUTTON.setEnabled(false);
		HANG_UP_BUTTON.setOnClickListener(new HangUpButtonListener(this));
	}
	
	/**
	 * Inits call button
	 */
	private void initCallButton() {
		CALL_BUTTON = (Button) findViewById(R.id.call);
		CALL_BUTTON.setOnClickListener(new CallButtonListener(this, mHandler, mMessageUpdater));
	}
	
	/**
	 * Reads autocomplition lists fro internal  files
	 */
	private void loadAutocompletionLists() {
		try {
			SOURCE_NUMBER_LIST =  FileHandler.readList("sourcenumbers.dat", this);
			DEST_NUMBER_LIST =  FileHandler.readList("destnumbers.dat", this);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Inits destination number field 
	 */
	private void initDestNumberField() { 
		DEST_FIELD = (AutoCompleteTextView) findViewById(R.id.destination);
		updateAdapter(DEST_FIELD, DEST_NUMBER_LIST);
		ImageButton dCon = (ImageButton) findViewById(R.id.dConButton);
		dCon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrievePhoneNumber(Callback.DEST_CONTACT);
			}
		});
	}

	/**
	 * Init source number field
	 */
	private void initSourceNumberField() {
		SOURCE_FIELD = (AutoCompleteTextView) findViewById(R.id.source);
		updateAdapter(SOURCE_FIELD, SOURCE_NUMBER_LIST);
		ImageButton sCon = (ImageButton) findViewById(R.id.sConButton);
		sCon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrievePhoneNumber(Callback.SOURCE_CONTACT);
			}
		}); 
	}
	
	/**
	 * Retrieves phone book
	 * @param contactType
	 */
	private void retrievePhoneNumber(int contactType) {
		// Only types 1 and 2 open a picker, and the request code is the field constant so the
		// result is routed to the right field.
		switch (phoneBookType) {
			case 1: // phonebook dialer
				Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);  
		        startActivityForResult(intent, contactType);
		        break;
		    
			case 2: // vsip contacts dialer
				intent = new Intent(getApplicationContext(), com.velvalin.dialer.Contacts.class);  
				intent.setAction(Intent.ACTION_PICK);
		        startActivityForResult(intent, contactType);
		}
	}
	
	/**
	 * Loads user account preferences
	 * @param prefs - user preferences
	 */
	private void loadUserAccountData(SharedPreferences prefs) {		
		// Only shows the error toast and then continues; the call button checks registration again
		// before sending.
		if (!RegstateHelper.getIsRegistered()) {
			RegstateHelper.showErrorToast(this);
		}
		// The value is the picker type stored as text; "none" means it is unset, and phoneBookType
		// then keeps its previous value.
		String selectedPhoneBook = prefs.getString("address_book_selection", "none");
		if (!selectedPhoneBook.equals("none")) {
			phoneBookType = Integer.parseInt(selectedPhoneBook);
    	} 
		String type = prefs.getString("connection_type", "none");
    	if (!type.equals("none")) {
    		TYPE = type;
    	}
    	// Cleared on every start, so the next connect authenticates with login and password rather
    	// than an old GUID.
    	GUID = null;
	}
	
	/**
	 * Loads user preferences for SourceNumber and DestNumber
	 * respectively
	 * @param prefs - user saved preferences
	 */
	private void loadFixedNumbers(SharedPreferences prefs) {
		String srNumber = prefs.getString("source_number", "none");
      	String deNumber = prefs.getString("dest_number", "none");
      	// Both preferences must be present, though either may be empty; an empty source number
      	// puts the focus on the source field, otherwise on the destination field.
      	if (!srNumber.equals("none") && !deNumber.equals("none")) {                
           if (isNumberFieldEmpty(Callback.SOURCE_FIELD)) {
              	Callback.SOURCE_FIELD.setText(srNumber);
           }	
           if (isNumberFieldEmpty(Callback.DEST_FIELD)) {
              	Callback.DEST_FIELD.setText(deNumber);
           }	
           if (srNumber.equals("")){
        	   Callback.SOURCE_FIELD.requestFocus();
           } else {
        	   Callback.DEST_FIELD.requestFocus();
           }
        }
	}

	/**
	 * Detects whether phone number field empty or not 
	 * @param au - AutoComplitionTextView
	 * @return true if empty or false otherwise
	 */
	private boolean isNumberFieldEmpty(AutoCompleteTextView au) {
		// Only an exactly empty text counts as empty; whitespace does not.
		return (au.getText().toString().equals(""));
	}

	/**
	 * Sets a phone number from the phone book 
	 * @param data
	 * @param numberField
	 */
	private void setNumberFromPhoneBook(Intent data, AutoCompleteTextView numberField) {
		// Type 1 reads the NUMBER column of the first row for the picked contact; type 2 takes the
		// sip_number extra from the result.
		switch (phoneBookType) {
		case 1: 
			Uri contactData = data.getData();
			Cursor c = getContentResolver().query(contactData, null, null, null, null);
			// An empty cursor leaves the field unchanged; the cursor is closed in either case.
			if (c.moveToFirst()) {  
				String number =c.getString(c.getColumnIndexOrThrow(Contacts.People.NUMBER));// retrieve the phone number
				numberField.setText(number);
			}
			c.close();
			break;
		
		case 2: 
			String sipNumber = data.getStringExtra("sip_number");
			numberField.setText(sipNumber);
			break;
		}
	}
	
	/**
	 * Updates autocomplition by corresponding npumber list and attaches it
	 * to the correspondent autocomlition field
	 * @param acTextView
	 * @param list
	 */
	public void updateAdapter(AutoCompleteTextView acTextView, List<String> list) {
		// Copying keeps the shared list oldest first while the dropdown shows the newest first;
		// for example, [a,b,c] is offered as c, b, a.
		List<String> templist = new ArrayList<String>(); 
		templist.addAll(list);
		Collections.reverse(templist);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			      android.R.layout.simple_dropdown_item_1line, templist);
		acTextView.setAdapter(adapter);
	}
	
	/**
	 * Static so that CallButtonListener can refresh it after storing a GUID; it needs
	 * SERVER_STATUS_VIEW, which onCreate sets.
	 */
	public static void updateServerStateField() {
		if (GUID == null) {
			SERVER_STATUS_VIEW.setText(R.string.account_not_registered);
		} else {
			SERVER_STATUS_VIEW.setText(R.string.account_registered);
		}
	}
}
