/*
 * Robolectric tests of the call screen, the calls list and the call log, driven through Host.sip,
 * whose log lists each call the app makes into it as text such as "releaseCall 1". Screens are
 * built from the intents the app started and handed over by deliver, so calls in one test share
 * one Calling instance. Time passes by idling the main looper, which makes durations exact;
 * results are read from views, Host.sip.log and the stored call log.
 */
package com.velvalin.dialer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velvalin.util.MessageUtils.formatElapsedTime;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.calllog.CallLogView;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.dialer.callslist.CallsList;
import com.velvalin.persistence.AndroidContentHelper;
import com.velvalin.stubs.Host;
import com.velvalin.util.RegstateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Current call screen, shared by deliver within one test and destroyed in tearDown.
	 */
	private ActivityController<Calling> calling;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.login();
		// Without this context AndroidContentHelper.fetch returns null for every number.
		AndroidContentHelper.init(app);
	}

	@After
	public void tearDown() {
		if (calling != null)
			calling.destroy();
	}

	/** From Main: dial, far end answers, DTMF, hang up, OUT entry with duration in the log tab. */
	@Test
	public void outgoingCallFromTheDialpadIsTimedAndLogged() throws Exception {
		ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
		ShadowLooper.idleMainLooper();
		mc.pause().resume();
		ShadowLooper.idleMainLooper();
		Main main = mc.get();
		// The dial pad is a child activity of Main's tab host, found by its tab tag.
		Activity pad = main.getLocalActivityManager().getActivity("TAB_DIALPAD");
		for (int key : new int[] { R.id.dial_btn_1, R.id.dial_btn_2, R.id.dial_btn_3 })
			pad.findViewById(key).performClick();
		pad.findViewById(R.id.dialpad_call_button).performClick();
		Calling screen = deliver();
		waitFor("makeCall 123");
		assertEquals("123", text(screen, R.id.calling_name));
		assertEquals("Calling…", text(screen, R.id.calling_state));

		Host.sip.answer(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Connected", text(screen, R.id.calling_state));
		screen.findViewById(R.id.dial_btn_5).performClick();
		assertTrue(Host.sip.log.contains("sendDTMF 1 5"));
		// Sixty-five seconds of looper time give a stored duration of 65000 ms, shown as "1:05".
		ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
		screen.findViewById(R.id.calling_hangup).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Host.sip.log.contains("releaseCall 1"));
		assertTrue(screen.isFinishing());

		main.getTabHost().setCurrentTabByTag("TAB_CALL_LOGS");
		CallLogView log = (CallLogView) main.getLocalActivityManager().getActivity("TAB_CALL_LOGS");
		View row = log.getListAdapter().getView(0, null, log.getListView());
		assertEquals("123", ((TextView) row.findViewById(R.id.log_number)).getText().toString());
		assertEquals("1:05", ((TextView) row.findViewById(R.id.log_duration)).getText().toString());
	}

	@Test
	public void makeCallNeedsRegistrationAndANumber() {
		// No registered state has been recorded, so makeCall only shows the registration toast.
		Calling.makeCall(app, "123");
		assertEquals(app.getString(R.string.regstate_error_toast), ShadowToast.getTextOfLatestToast());
		RegstateHelper.isOk(200);
		// Registered now, yet an empty number still starts no activity.
		Calling.makeCall(app, "");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Ringing, accepted, far end hangs up: released and logged IN with its duration. */
	@Test
	public void incomingCallIsAcceptedAndLoggedAsIn() throws Exception {
		// The display name "Bob" is not shown; the screen shows the URI's user part, "555".
		Host.sip.ringIn("\"Bob\" <sip:555@host>");
		Calling screen = deliver();
		assertEquals("555", text(screen, R.id.calling_name));
		assertEquals("Incoming call", text(screen, R.id.calling_state));
		screen.findViewById(R.id.calling_accept).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.calling_accept).getVisibility());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Host.sip.hangUp(1);
		ShadowLooper.idleMainLooper();
		assertTrue(Host.sip.log.contains("releaseCall 1"));
		assertTrue(screen.isFinishing());
		assertEntry("555", LogEntry.IN, "0:10");
	}

	/** The call key accepts as the button does; a second call that is not answered stays MISSED. */
	@Test
	public void callKeyAcceptsAndEachCallIsLoggedByItsOwnState() throws Exception {
		Host.sip.ringIn("<sip:555@host>");
		Calling screen = deliver();
		// KEYCODE_CALL on the ringing screen accepts call 1 as the accept button does.
		screen.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		ShadowLooper.idleMainLooper();
		Host.sip.ringIn("12345@host");
		assertEquals("12345@host", text(deliver(), R.id.calling_name));
		Host.sip.hangUp(2);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		screen.findViewById(R.id.calling_hangup).performClick();
		// Only the first three log lines are compared, in order: accept call 1, reject the
		// unanswered call 2, release call 1.
		assertEquals(asList("acceptCall 1", "rejectCall 2", "releaseCall 1"), Host.sip.log.subList(0, 3));
		assertEntry("12345@host", LogEntry.MISSED, "");
		assertEntry("555", LogEntry.IN, "0:10");
	}

	@Test
	public void unansweredCallsAreRejectedOrReleasedAndLoggedWithoutDuration() throws Exception {
		Host.sip.ringIn("<sip:555@host>");
		// An unanswered incoming call is rejected, not released, and logged MISSED with an empty
		// duration.
		deliver().findViewById(R.id.calling_hangup).performClick();
		assertTrue(Host.sip.log.contains("rejectCall 1"));
		assertFalse(Host.sip.log.contains("releaseCall 1"));
		assertEntry("555", LogEntry.MISSED, "");

		RegstateHelper.isOk(200);
		Calling.makeCall(app, "123");
		Calling screen = deliver();
		waitFor("makeCall 123");
		// An outgoing call hung up before any answer is released and logged OUT, also without
		// duration.
		screen.findViewById(R.id.calling_hangup).performClick();
		assertTrue(Host.sip.log.contains("releaseCall 2"));
		assertEntry("123", LogEntry.OUT, "");
	}

	@Test
	public void tunnelRejectsASecondIncomingCall() throws Exception {
		Host.sip.tunnel = true;
		Host.sip.ringIn("<sip:555@host>");
		deliver();
		Host.sip.ringIn("<sip:666@host>");
		Calling screen = deliver();
		assertTrue(Host.sip.log.contains("rejectCall 2"));
		assertEquals("555", text(screen, R.id.calling_name));
		assertFalse(screen.isFinishing());
	}

	/** A confirmed second call holds the first and joins; the calls list acts on the calls. */
	@Test
	public void callsListHoldsSelectsJoinsTransfersAndDisconnects() throws Exception {
		RegstateHelper.isOk(200);
		Calling screen = null;
		for (int id = 1; id <= 2; id++) {
			// "100" and "200" become call ids 1 and 2.
			Calling.makeCall(app, id + "00");
			screen = deliver();
			waitFor("makeCall " + id + "00");
			Host.sip.answer(id);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(Host.sip.log.containsAll(asList("setCallHold 1 true", "makeConference 2")));

		CallsList list = callsList(screen);
		assertEquals("100 (on hold)", list.getListAdapter().getItem(0));
		assertEquals("200", list.getListAdapter().getItem(1));
		act(list, R.id.calls_select, 0);
		// Selecting row 0 holds call 2 and resumes call 1, which the screen then names.
		assertEquals(asList("setCallHold 2 true", "setCallHold 1 false"), Host.sip.log);
		assertEquals("100", text(screen, R.id.calling_name));
		// The calls list is reopened for each action, since act sends the result back to Calling.
		act(callsList(screen), R.id.calls_conference, 0, 1);
		assertEquals(asList("setCallHold 1 false", "setCallHold 2 false"), Host.sip.log);
		act(callsList(screen), R.id.calls_transfer, 0, 1);
		assertEquals(asList("transferCalls 1 2"), Host.sip.log);
		act(callsList(screen), R.id.calls_hold, 1);
		assertEquals(asList("setCallHold 2 true"), Host.sip.log);

		// With call 1 gone, keypad digits go to call 2.
		act(callsList(screen), R.id.calls_disconnect, 0);
		assertTrue(Host.sip.log.contains("releaseCall 1"));
		screen.findViewById(R.id.dial_btn_7).performClick();
		assertTrue(Host.sip.log.contains("sendDTMF 2 7"));
	}

	@Test
	public void blindTransferSendsTheNextDialledNumber() throws Exception {
		RegstateHelper.isOk(200);
		Calling.makeCall(app, "100");
		Calling screen = deliver();
		waitFor("makeCall 100");
		// With a transfer pending, the next makeCall sends transferCall to 777 and releases call 1
		// instead of dialling.
		screen.findViewById(R.id.calling_transfer).performClick();
		Calling.makeCall(app, "777");
		deliver();
		assertTrue(Host.sip.log.containsAll(asList("transferCall 1 777", "releaseCall 1")));
		assertFalse(Host.sip.log.contains("makeCall 777"));
		assertTrue(screen.isFinishing());
	}

	/** Call log: newest first, statistics skip empty durations, call key, delete one, delete all. */
	@Test
	public void callLogCountsTotalsCallsAndDeletes() {
		RegstateHelper.isOk(200);
		CallLogDaoImpl dao = new CallLogDaoImpl();
		// Dates are milliseconds since the epoch; the list runs newest first: 300, 200, 250, 100.
		dao.saveLogEntry(new LogEntry("100", LogEntry.IN, "65000", new Date(1000000000000L)));
		dao.saveLogEntry(new LogEntry("200", LogEntry.OUT, "30000", new Date(1000000100000L)));
		dao.saveLogEntry(new LogEntry("250", LogEntry.OUT, "30000", new Date(1000000050000L)));
		dao.saveLogEntry(new LogEntry("300", LogEntry.OUT, "", new Date(1000000200000L)));
		CallLogView log = Robolectric.buildActivity(CallLogView.class).setup().get();
		assertEquals("300", ((LogEntry) log.getListAdapter().getItem(0)).getLogNumber());

		// Menu item 1 shows statistics: incoming 65000 ms is "1:05", outgoing 30000 + 30000 =
		// 60000 ms is "1:00", and the empty duration of 300 is skipped.
		shadowOf(log).clickMenuItem(1);
		Dialog stats = ShadowDialog.getLatestDialog();
		assertEquals("1:05", text(stats.findViewById(R.id.incoming_stat_field)));
		assertEquals("1:00", text(stats.findViewById(R.id.outgoing_stat_field)));
		stats.cancel();

		log.getListView().setSelection(1);
		log.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		// Row 1 is "200", so the call key starts Calling with that number.
		assertEquals("200", next(Calling.class).getStringExtra("EXTRA_NUMBER"));

		shadowOf(log.getListView()).performItemClick(0);
		// Row 0 is "300"; deleting it leaves 3 rows headed by "200".
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_b).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, log.getListAdapter().getCount());
		assertEquals("200", ((LogEntry) log.getListAdapter().getItem(0)).getLogNumber());
		shadowOf(log).clickMenuItem(2);
		assertEquals(0, log.getListAdapter().getCount());
	}

	/** Hands the next started call screen intent to Calling as singleTask does. */
	private Calling deliver() {
		Intent intent = next(Calling.class);
		// A finishing screen is destroyed and rebuilt from the intent; a live one receives it
		// through newIntent.
		if (calling != null && calling.get().isFinishing()) {
			calling.destroy();
			calling = null;
		}
		if (calling == null)
			calling = Robolectric.buildActivity(Calling.class, intent).setup();
		else
			calling.newIntent(intent);
		// Runs what the screen posted while handling the intent.
		ShadowLooper.idleMainLooper();
		return calling.get();
	}

	private CallsList callsList(Calling screen) {
		screen.findViewById(R.id.calling_calls).performClick();
		return Robolectric.buildActivity(CallsList.class, next(CallsList.class)).setup().get();
	}

	private void act(CallsList list, int button, int... rows) {
		for (int row : rows)
			list.getListView().setItemChecked(row, true);
		// Clearing first leaves in Host.sip.log only the calls this button causes.
		Host.sip.log.clear();
		list.findViewById(button).performClick();
		deliver();
	}

	private Intent next(Class<?> cls) {
		Intent intent;
		do {
			// Skips started activities of other classes; if none of the wanted class is left, the
			// intent is null and the loop throws.
			intent = shadowOf(app).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	/** The outgoing call is placed from a worker thread after a short delay; its id is stored on return. */
	private static void waitFor(String line) throws InterruptedException {
		// Polls up to 60 times 50 ms, about 3 seconds.
		for (int i = 0; i < 60 && !Host.sip.log.contains(line); i++)
			Thread.sleep(50);
		// Extra wait so the worker can store the returned call id before the looper runs.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertTrue(Host.sip.log.toString(), Host.sip.log.contains(line));
	}

	private static void assertEntry(String number, String type, String duration) throws Exception {
		// An empty expected duration is compared with the stored text as is; otherwise the stored
		// milliseconds are formatted, so "10000" gives "IN 0:10".
		for (LogEntry entry : new CallLogDaoImpl().getLogEntries())
			if (entry.getLogNumber().equals(number))
				assertEquals(type + " " + duration, entry.getLogType() + " "
						+ (duration.isEmpty() ? entry.getLogDuration() : formatElapsedTime(Long.parseLong(entry.getLogDuration()))));
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
