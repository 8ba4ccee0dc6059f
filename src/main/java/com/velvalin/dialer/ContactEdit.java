/*
 * Fills the seven fields from the contact found by id, or from a new contact whose SIP number may
 * come from the call log. On save it copies the trimmed fields back, with empty ones as null,
 * stores the same object and closes the screen. A missing name blocks the save.
 */
package com.velvalin.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.dialer.calllog.CallLogDialog;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;

/**
 * Adds a contact (SIP number prefilled from CallLogDialog.DIALOG_EXTRA when started from the call
 * log) or edits the one given by CONTACT_ID_EXTRA.
 */
public class ContactEdit extends Activity {

	public static final String CONTACT_ID_EXTRA = "CONTACT_ID_EXTRA";

	/**
	 * The index order here must match values[i] in onCreate and value(i) in save. Adding a field
	 * means updating all three.
	 */
	private static final int[] FIELDS = { R.id.contact_name, R.id.contact_sip_login, R.id.contact_sip_number,
			R.id.contact_mobile, R.id.contact_home, R.id.contact_work, R.id.contact_other };

	private Contact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit);

		// A missing extra gives -1; when fetch returns null the screen adds a new contact instead
		// of editing one.
		contact = ContactsRepository.getInstance().fetch(getIntent().getLongExtra(CONTACT_ID_EXTRA, -1));
		if (contact == null) {
			contact = new Contact();
			contact.setSipNumber(getIntent().getStringExtra(CallLogDialog.DIALOG_EXTRA));
		} else {
			setTitle(R.string.contacts_edit);
		}
		String[] values = { contact.getName(), contact.getSipLogin(), contact.getSipNumber(),
				contact.getMobileNumber(), contact.getHomeNumber(), contact.getWorkNumber(), contact.getOtherNumber() };
		for (int i = 0; i < FIELDS.length; i++)
			field(i).setText(values[i]);

		findViewById(R.id.contact_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private EditText field(int i) {
		return (EditText) findViewById(FIELDS[i]);
	}

	/** Text of a field, null when empty, so empty numbers stay NULL in the table. */
	private String value(int i) {
		String text = field(i).getText().toString().trim();
		return text.length() == 0 ? null : text;
	}

	private void save() {
		// Only the name is required; every other field may be saved as null.
		if (value(0) == null) {
			Toast.makeText(this, R.string.contacts_name_missing, Toast.LENGTH_SHORT).show();
			return;
		}
		contact.setName(value(0));
		contact.setSipLogin(value(1));
		contact.setSipNumber(value(2));
		contact.setMobileNumber(value(3));
		contact.setHomeNumber(value(4));
		contact.setWorkNumber(value(5));
		contact.setOtherNumber(value(6));
		// The same Contact object is saved, so an edited contact keeps its id.
		ContactsRepository.getInstance().save(contact);
		finish();
	}
}
