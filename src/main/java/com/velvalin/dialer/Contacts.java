/*
 * The contact list is reloaded from ContactsRepository on every resume. The contacts field is the
 * adapter's data, so tap and menu positions index straight into it. A tap either returns a pick
 * result or opens MoreNumbersDialog to call. The context menu opens the dialog for SMS, opens
 * ContactEdit, or deletes the contact and reloads. The options menu opens ContactEdit to add a
 * contact.
 */
package com.velvalin.dialer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvalin.R;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;

import java.util.List;

/**
 * The Contacts tab: the app's contacts. A tap calls one of the contact's numbers; started with
 * ACTION_PICK (the callback screen), a tap returns the contact's SIP number instead.
 */
public class Contacts extends ListActivity {

	/**
	 * MENU_ADD is used in the options menu; the other three are context-menu items.
	 */
	static final int MENU_ADD = 1, MENU_SMS = 2, MENU_EDIT = 3, MENU_DELETE = 4;

	private List<Contact> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows changes saved in ContactEdit as soon as this tab returns.
		showContacts();
	}

	private void showContacts() {
		// The field and the adapter are replaced together, so positions in later callbacks match
		// this list.
		contacts = ContactsRepository.getInstance().fetchAll();
		setListAdapter(new ArrayAdapter<Contact>(this, android.R.layout.simple_list_item_1, contacts));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Contact contact = contacts.get(position);
		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			// Only the SIP number is returned, under "sip_number"; it is whatever the contact
			// holds, possibly null.
			setResult(RESULT_OK, new Intent().putExtra("sip_number", contact.getSipNumber()));
			finish();
		} else {
			showNumbers(contact, MoreNumbersDialog.ACTION_CALL);
		}
	}

	private void showNumbers(Contact contact, int action) {
		Intent intent = new Intent(this, MoreNumbersDialog.class);
		intent.putExtra(MoreNumbersDialog.ACTION_EXTRA, action);
		// Only the id is passed; the dialog receives no Contact object.
		intent.putExtra(MoreNumbersDialog.CONTACT_EXTRA, contact.getId());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.contacts_add).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			startActivity(new Intent(this, ContactEdit.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu's position indexes the contacts field, which matches the adapter set in
		// showContacts.
		menu.setHeaderTitle(contacts.get(((AdapterContextMenuInfo) menuInfo).position).getName());
		menu.add(Menu.NONE, MENU_SMS, Menu.NONE, R.string.contacts_sms);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.contacts_edit);
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.contacts_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Contact contact = contacts.get(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case MENU_SMS:
			showNumbers(contact, MoreNumbersDialog.ACTION_SMS);
			return true;
		case MENU_EDIT:
			startActivity(new Intent(this, ContactEdit.class).putExtra(ContactEdit.CONTACT_ID_EXTRA, contact.getId()));
			return true;
		case MENU_DELETE:
			// The list is reloaded right after deleting, so later positions are not off by one.
			ContactsRepository.getInstance().delete(contact.getId());
			showContacts();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
