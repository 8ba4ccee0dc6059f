/*
 * Shows each non-empty number of one contact and, when a row is tapped, either calls that number
 * or opens a new SMS conversation to it, then closes. The contact id and the action arrive as
 * intent extras, and the contact is loaded through ContactsRepository. Two vectors are filled in
 * step so that a label and its number share an index. The adapter shows them, and the click
 * handler reads the number at the tapped position.
 */
package com.velvalin.dialer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.velvalin.R;
import com.velvalin.dialer.sms.NewConversationView;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;

import java.util.Vector;

public class MoreNumbersDialog extends ListActivity {

	private Vector<String> numLabels;
	private Vector<String> numbers;
	private int actionType;

	public static final String ACTION_EXTRA = "ACTION_EXTRA";
	public static final String CONTACT_EXTRA = "CONTACT_EXTRA";
	public static final int ACTION_CALL = 0;
	public static final int ACTION_SMS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// The left-icon feature has to be requested before setContentView adds content, and its
		// drawable can only be set afterwards.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.more_numbers_dialog);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher_phone);

		// A missing extra gives -1, which matches neither action, so a tap just closes the dialog.
		actionType = getIntent().getIntExtra(ACTION_EXTRA, -1);
		long contactId = getIntent().getLongExtra(CONTACT_EXTRA, -1);

		// With a missing contact id of -1 and no matching contact, both vectors stay empty and the
		// list shows no rows.
		Contact contact = ContactsRepository.getInstance().fetch(contactId);
		if (contact != null) {
			setTitle(getResources().getString(R.string.contact_more_numbers));
		}

		numLabels = new Vector<String>();
		numbers = new Vector<String>();
		setNumberLists(contact);
		setListAdapter(new MoreNumbersAdapter(getLayoutInflater(), numLabels,
				numbers));
	}

	/**
	 * Rows are added in the order Sip Login, Sip Number, Mobile, Home, Work, Other, and null or
	 * empty fields are skipped. For example, a contact with only a mobile and a work number gives
	 * position 0 Mobile and position 1 Work.
	 */
	private void setNumberLists(Contact contact) {
		if (contact != null) {
			if (contact.getSipLogin() != null && !contact.getSipLogin().equals("")) {
				numLabels.add("Sip Login:");
				numbers.add(contact.getSipLogin());
			}
			if (contact.getSipNumber() != null && !contact.getSipNumber().equals("")) {
				numLabels.add("Sip Number:");
				numbers.add(contact.getSipNumber());
			}
			if (contact.getMobileNumber() != null
					&& !contact.getMobileNumber().equals("")) {
				numLabels.add("Mobile:");
				numbers.add(contact.getMobileNumber());
			}

			if (contact.getHomeNumber() != null && !contact.getHomeNumber().equals("")) {
				numLabels.add("Home:");
				numbers.add(contact.getHomeNumber());
			}

			if (contact.getWorkNumber() != null && !contact.getWorkNumber().equals("")) {
				numLabels.add("Work:");
				numbers.add(contact.getWorkNumber());
			}

			if (contact.getOtherNumber() != null && !contact.getOtherNumber().equals("")) {
				numLabels.add("Other:");
				numbers.add(contact.getOtherNumber());
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (actionType) {
		case ACTION_CALL:
			// The list position indexes numbers directly because labels and numbers were added
			// together.
			Calling.makeCall(this, numbers.get(position));
			break;

		case ACTION_SMS:
			Intent intent = new Intent(this, NewConversationView.class);
			intent.putExtra("DestinationNumber", numbers.get(position));
			startActivity(intent);
			break;
		default:
			break;
		}
		// The dialog closes after every tap, including when the action is unknown.
		finish();
	}

	@Override
	/**
	 * Called when KeyDown Event occurs
	 * 
	 * @param keyCode
	 *            Which key was pressed
	 * @param event
	 *            KeyEvent occured
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// The call key is consumed here, so it has no effect while this dialog is open.
		case KeyEvent.KEYCODE_CALL:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
