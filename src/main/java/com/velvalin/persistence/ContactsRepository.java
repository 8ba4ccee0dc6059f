/*
 * Stores the app's own contacts in the contacts table and reads them back as Contact objects.
 * Every read goes through query, which maps columns in COLUMNS order and sorts by name ignoring
 * case. fetch(String) falls back to the Android phone book when no own contact matches. The shared
 * instance takes its database from DatabaseHelper on each call, so DatabaseHelper.init must have
 * run first.
 */
package com.velvalin.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The app's own contacts, in the contacts table of DatabaseHelper. */
public class ContactsRepository {

	private static final String TABLE = "contacts";
	private static final String[] COLUMNS = { "id", "name", "sipLogin", "sipNumber", "mobileNumber",
			"homeNumber", "workNumber", "otherNumber" };
	/**
	 * Six placeholders, one per number column, and fetch(String) binds the same number to each.
	 * Matching is exact text equality, so "+4930123" does not find "030123".
	 */
	private static final String BY_NUMBER = "sipLogin = ? OR sipNumber = ? OR mobileNumber = ? OR homeNumber = ? OR workNumber = ? OR otherNumber = ?";

	private static ContactsRepository instance;

	public static synchronized ContactsRepository getInstance() {
		if (instance == null)
			instance = new ContactsRepository();
		return instance;
	}

	private SQLiteDatabase db() {
		return DatabaseHelper.getDb();
	}

	public Contact fetch(long id) {
		List<Contact> list = query("id = ?", new String[] { String.valueOf(id) });
		// id is the primary key, so at most one row comes back; none gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The app's contact having this number as any of its numbers, else the phone book's match, else null. */
	public Contact fetch(String number) {
		if (number == null || number.length() == 0)
			return null;
		List<Contact> list = query(BY_NUMBER, new String[] { number, number, number, number, number, number });
		// With several matches the one whose name sorts first wins, because of query's order.
		return list.isEmpty() ? AndroidContentHelper.fetch(number) : list.get(0);
	}

	public List<Contact> fetchAll() {
		return query(null, null);
	}

	/** Inserts a new contact (id < 0) and sets its id, or updates an existing one. */
	public void save(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("sipLogin", contact.getSipLogin());
		values.put("sipNumber", contact.getSipNumber());
		values.put("mobileNumber", contact.getMobileNumber());
		values.put("homeNumber", contact.getHomeNumber());
		values.put("workNumber", contact.getWorkNumber());
		values.put("otherNumber", contact.getOtherNumber());
		// insert returns the new row id, or -1 on failure, in which case the id stays negative and
		// a later save inserts again.
		if (contact.getId() < 0)
			contact.setId(db().insert(TABLE, null, values));
		else
			db().update(TABLE, values, "id = ?", new String[] { String.valueOf(contact.getId()) });
	}

	public void delete(long id) {
		db().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
	}

	private List<Contact> query(String selection, String[] args) {
		List<Contact> list = new ArrayList<Contact>();
		// Column indexes read below follow COLUMNS: 0 is id, 1 is name, 2 to 7 are the numbers.
		Cursor c = db().query(TABLE, COLUMNS, selection, args, null, null, "name COLLATE NOCASE");
		try {
			while (c.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(c.getLong(0));
				contact.setName(c.getString(1));
				contact.setSipLogin(c.getString(2));
				contact.setSipNumber(c.getString(3));
				contact.setMobileNumber(c.getString(4));
				contact.setHomeNumber(c.getString(5));
				contact.setWorkNumber(c.getString(6));
				contact.setOtherNumber(c.getString(7));
				list.add(contact);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
