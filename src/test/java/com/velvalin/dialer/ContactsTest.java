/*
 * Robolectric tests drive the contact screens end to end: a caller saved from the call log is
 * edited, listed, called and then shown by name in the log. Other tests check
 * ContactsRepository.fetch against every stored number and against the PhoneBook provider, and
 * exercise pick mode, the more-numbers dialog and the context menu actions. Each test first runs
 * Host.install() and binds AndroidContentHelper to the Robolectric application. It then builds its
 * own contacts with contact(), whose six varargs fill the number fields in a fixed order.
 * Activities started by the code under test are taken from the application's started-activity
 * queue by next() and brought up with started().
 */
package com.velvalin.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.calllog.CallLogView;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.dialer.sms.NewConversationView;
import com.velvalin.persistence.AndroidContentHelper;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;
import com.velvalin.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
		// Bound before every test because each test stores or reads contacts or log entries, and
		// Robolectric creates a fresh application for each test.
		AndroidContentHelper.init(RuntimeEnvironment.getApplication());
	}

	/** From Main: add a caller from the call log, list it, call a chosen number; the log names it. */
	@Test
	public void contactAddedFromCallLogIsListedCalledAndNamedInTheLog() {
		Host.login();
		// The incoming entry is saved before Main is built, so the call log has it at row 0 when
		// that row is clicked below.
		new CallLogDaoImpl().saveLogEntry(new LogEntry("0301234", LogEntry.IN, "", new Date()));
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// Idling runs work that Main posted during setup before the pause/resume cycle.
		ShadowLooper.idleMainLooper();
		controller.pause().resume(); // back from the splash screen: registers
		ShadowLooper.idleMainLooper();
		Main main = controller.get();
		TabHost tabs = main.getTabHost();
		tabs.setCurrentTabByTag("TAB_CALL_LOGS");
		CallLogView log = (CallLogView) main.getLocalActivityManager().getActivity("TAB_CALL_LOGS");
		click(log.getListView(), 0);
		// Row 0 opens a dialog whose add button starts ContactEdit with the caller's number
		// already in the SIP number field, which the next assertion checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.add_b).performClick();

		ContactEdit edit = started(ContactEdit.class);
		assertEquals("0301234", text(edit, R.id.contact_sip_number));
		type(edit, R.id.contact_name, "Ann");
		type(edit, R.id.contact_mobile, "0170555");
		edit.findViewById(R.id.contact_save).performClick();
		// A finishing editor means the save passed validation; the blank-name refusal is covered
		// in contextActionsSendSmsEditAndDelete.
		assertTrue(edit.isFinishing());

		tabs.setCurrentTabByTag("TAB_CONTACTS");
		Contacts contacts = (Contacts) main.getLocalActivityManager().getActivity("TAB_CONTACTS");
		assertEquals("Ann", contacts.getListAdapter().getItem(0).toString());
		// Ann now has two numbers, SIP 0301234 and mobile 0170555, so the dialog lists two rows
		// and row 1 is the mobile that Calling must receive.
		click(contacts.getListView(), 0);
		MoreNumbersDialog numbers = started(MoreNumbersDialog.class);
		assertEquals(2, numbers.getListAdapter().getCount());
		click(numbers.getListView(), 1);
		// next() skips any other activities started before Calling, so their order does not matter
		// here.
		assertEquals("0170555", next(Calling.class).getStringExtra("EXTRA_NUMBER"));

		tabs.setCurrentTabByTag("TAB_CALL_LOGS");
		ListAdapter rows = log.getListAdapter();
		// The last adapter position must show the name Ann in its number field instead of a raw
		// number.
		View row = rows.getView(rows.getCount() - 1, null, log.getListView());
		assertEquals("Ann", ((TextView) row.findViewById(R.id.log_number)).getText().toString());
	}

	@Test
	public void fetchFindsEveryKindOfNumberThenAsksThePhoneBook() {
		// Registering PhoneBook under ContactsContract.AUTHORITY gives fetch an answer for numbers
		// that are not in the repository.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		// The varargs set SIP login ann, SIP number 100, mobile 101, home 102, work 103 and other
		// 104, and each one must fetch Ann's id.
		Contact ann = contact("Ann", "ann", "100", "101", "102", "103", "104");
		ContactsRepository repo = ContactsRepository.getInstance();
		for (String n : new String[] { "ann", "100", "101", "102", "103", "104" })
			assertEquals(n, ann.getId(), repo.fetch(n).getId());

		// 555 exists only in PhoneBook, whose row holds Bob and null, so fetch returns a contact
		// named Bob with no SIP number; 999 gets an empty cursor and fetch returns null.
		Contact bob = repo.fetch("555");
		assertEquals("Bob", bob.getName());
		assertNull(bob.getSipNumber());
		assertNull(repo.fetch("999"));
	}

	@Test
	public void pickModeReturnsTheSipNumber() {
		// Only SIP number 200 and mobile 0170 are set; in pick mode the result must carry the SIP
		// number, not the mobile.
		contact("Ann", null, "200", "0170", null, null, null);
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), Contacts.class).setAction(Intent.ACTION_PICK);
		Contacts contacts = Robolectric.buildActivity(Contacts.class, pick).setup().get();
		click(contacts.getListView(), 0);
		// In pick mode a row click sets RESULT_OK with the sip_number extra and finishes the list
		// instead of calling.
		assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
		assertEquals("200", shadowOf(contacts).getResultIntent().getStringExtra("sip_number"));
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void moreNumbersSkipsEmptyNumbersAndOpensSmsForTheChosenOne() {
		// Empty strings and nulls are both dropped: of SIP 200, mobile null, home "" and work 300,
		// only 200 and 300 remain, so there are two rows and row 1 is labelled Work:.
		Contact ann = contact("Ann", "", "200", null, "", "300", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreNumbersDialog.class)
				.putExtra(MoreNumbersDialog.ACTION_EXTRA, MoreNumbersDialog.ACTION_SMS)
				.putExtra(MoreNumbersDialog.CONTACT_EXTRA, ann.getId());
		MoreNumbersDialog dialog = Robolectric.buildActivity(MoreNumbersDialog.class, intent).setup().get();
		ListAdapter rows = dialog.getListAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Work:", ((TextView) rows.getView(1, null, dialog.getListView())
				.findViewById(R.id.more_numbers_label)).getText().toString());

		// With ACTION_SMS, choosing row 1 opens NewConversationView addressed to 300 and closes
		// the dialog.
		click(dialog.getListView(), 1);
		Intent sms = shadowOf(dialog).getNextStartedActivity();
		assertEquals(NewConversationView.class.getName(), sms.getComponent().getClassName());
		assertEquals("300", sms.getStringExtra("DestinationNumber"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void contextActionsSendSmsEditAndDelete() {
		Contact ann = contact("Ann", null, "200", null, null, null, null);
		ActivityController<Contacts> controller = Robolectric.buildActivity(Contacts.class).setup();
		Contacts contacts = controller.get();
		// item() reports position 0, the only contact, so each context action here targets Ann.
		contacts.onContextItemSelected(item(Contacts.MENU_SMS));
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(MoreNumbersDialog.ACTION_SMS, sms.getIntExtra(MoreNumbersDialog.ACTION_EXTRA, -1));
		assertEquals(ann.getId(), sms.getLongExtra(MoreNumbersDialog.CONTACT_EXTRA, -2));

		contacts.onContextItemSelected(item(Contacts.MENU_EDIT));
		ContactEdit edit = started(ContactEdit.class);
		assertEquals("Ann", text(edit, R.id.contact_name));
		// A name of one space is refused with a toast and the editor stays open.
		type(edit, R.id.contact_name, " ");
		edit.findViewById(R.id.contact_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.contact_name, "Anna");
		edit.findViewById(R.id.contact_save).performClick();
		// The list is read again after the pause/resume cycle, and the renamed contact is then its
		// single row.
		controller.pause().resume();
		assertEquals(1, contacts.getListAdapter().getCount());
		assertEquals("Anna", contacts.getListAdapter().getItem(0).toString());

		// Delete removes the contact from both the list and the repository.
		contacts.onContextItemSelected(item(Contacts.MENU_DELETE));
		assertEquals(0, contacts.getListAdapter().getCount());
		assertNull(ContactsRepository.getInstance().fetch(ann.getId()));
	}

	/**
	 * Answers each query with the requested columns. It adds one row of Bob and null only when the
	 * URI's last segment is 555, and every write method does nothing. MatrixCursor rejects rows
	 * whose length differs from the column count, so this row fits only a two-column query.
	 */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if ("555".equals(uri.getLastPathSegment()))
				cursor.addRow(new Object[] { "Bob", null });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The numbers are, in order, SIP login, SIP number, mobile, home, work and other; fewer than
	 * six values make the indexing throw.
	 */
	private static Contact contact(String name, String... numbers) {
		Contact c = new Contact();
		c.setName(name);
		c.setSipLogin(numbers[0]);
		c.setSipNumber(numbers[1]);
		c.setMobileNumber(numbers[2]);
		c.setHomeNumber(numbers[3]);
		c.setWorkNumber(numbers[4]);
		c.setOtherNumber(numbers[5]);
		ContactsRepository.getInstance().save(c);
		return c;
	}

	/** The next started activity's intent for this class, skipping others started before it. */
	private static Intent next(Class<?> cls) {
		Intent intent;
		// Loops until an intent for cls appears; if the queue runs out first,
		// getNextStartedActivity returns null and getComponent throws, failing the test.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	private static <T extends Activity> T started(Class<T> cls) {
		// The activity is built from the captured intent so that it sees the extras the code under
		// test put there.
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	private static MenuItem item(int id) {
		// Overriding getMenuInfo supplies position 0 and id 0 with no view, which is all the
		// context actions read.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, 0, 0); }
		};
	}

	private static void click(ListView list, int position) {
		// No item view is passed, and the position doubles as the row id.
		list.performItemClick(null, position, position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}
}
