/*
 * Robolectric tests for the More tab and the screens it opens. Each list entry must start its
 * screen. The callback screen is run from a call through its status steps to hang-up, and it
 * reports wrong logins and missing numbers, keeps a number history and takes numbers from its
 * settings. CheckRate is checked for per-minute prices. Callback's views and flags are reached
 * through its static fields instead of an instance. Work done off the UI thread is waited for by
 * alternating looper idling with real sleeps, capped by a loop count.
 */
package com.velvalin.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.callback.gui.Callback;
import com.velvalin.dialer.callback.gui.CallbackListener;
import com.velvalin.stubs.Host;
import com.velvalin.util.RegstateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@Test
	public void moreTabOpensSmsCallbackCheckRateAndSettings() throws Exception {
		Host.login();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.getTabHost().setCurrentTabByTag("TAB_MORE");
		MoreView more = (MoreView) main.getLocalActivityManager().getActivity("TAB_MORE");
		Class<?>[] screens = { com.velvalin.dialer.sms.MessagesView.class, Callback.class,
				CheckRate.class, Settings.class };
		assertEquals(screens.length, more.getListAdapter().getCount());
		// Drains everything Main started during setup, so each click below is matched only against
		// the activity it starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		for (int i = 0; i < screens.length; i++) {
			// Positions follow the order of screens: messages, callback, check rate, settings.
			more.getListView().performItemClick(null, i, 0);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen is built from its intent and must not finish right away.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent)
					.setup().get();
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void callbackCallShowsStatusStepsAndAccountStateUntilHangUp() {
		Host.login();
		RegstateHelper.isOk(200);
		ActivityController<Callback> controller = Robolectric.buildActivity(Callback.class).setup();
		// the callback settings' defaults hold before they were ever opened: own contacts, type 1
		controller.get().findViewById(R.id.sConButton).performClick();
		// The contacts button opens Contacts, and TYPE already reads 1 although the callback
		// settings screen never ran.
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Contacts.class.getName(), pick.getComponent().getClassName());
		assertEquals("1", Callback.TYPE);
		call("4930111", "4930222");
		// A started call shows Login success and the registered account text, and the call button
		// stays disabled while the call runs.
		assertEquals("Login success", text(Callback.STATUS_MSG_FIELD));
		assertEquals(controller.get().getString(R.string.account_registered), text(Callback.SERVER_STATUS_VIEW));
		assertFalse(Callback.CALL_BUTTON.isEnabled());
		// the server's own texts are replaced by GlobalSettings' messages
		List<String> shown = new ArrayList<String>();
		// Statuses are sampled after 1.5 s of looper time and then after each further second,
		// giving six samples; once the sequence reaches Clients connected, it stays there.
		shadowMainLooper().idleFor(Duration.ofMillis(1500));
		for (int i = 0; i < 6; i++) {
			shown.add(text(Callback.STATUS_MSG_FIELD));
			shadowMainLooper().idleFor(Duration.ofMillis(1000));
		}
		assertEquals(List.of("Source is alerting", "Source number connected", "Destination is alerting",
				"Destination number connected", "Clients connected", "Clients connected"), shown);
		assertEquals("Account state: 12.50", text(Callback.ACC_STATE_VIEW));

		Callback.HANG_UP_BUTTON.performClick();
		// the hang-up request runs off the UI thread
		for (int i = 0; i < 60 && !Callback.CALL_BUTTON.isEnabled(); i++) {
			// Up to 60 rounds of 100 ms looper time plus a 50 ms real sleep, about 3 s of wall
			// time, ending as soon as the call button is enabled again.
			shadowMainLooper().idleFor(Duration.ofMillis(100));
			sleep(50);
		}
		assertTrue(Callback.CALL_BUTTON.isEnabled());
		assertFalse(Callback.HANG_UP_BUTTON.isEnabled());
		assertEquals("", text(Callback.STATUS_MSG_FIELD));
		// hang up ends the polling: nothing is scheduled any more
		assertTrue(CallbackListener.STOP_FLAG);
		// A marker text that any later status update would overwrite; after 5 s of looper time it
		// must still read idle.
		Callback.STATUS_MSG_FIELD.setText("idle");
		shadowMainLooper().idleFor(Duration.ofMillis(5000));
		assertEquals("idle", text(Callback.STATUS_MSG_FIELD));
	}

	@Test
	public void callbackErrorsForWrongLoginAndMissingNumber() {
		RegstateHelper.isOk(200);
		// No Host.login() has run yet, so the call ends in Login incorrect with the call button
		// enabled again.
		Robolectric.buildActivity(Callback.class).setup();
		call("4930111", "4930222");
		assertEquals("Login incorrect", ShadowToast.getTextOfLatestToast());
		assertTrue(Callback.CALL_BUTTON.isEnabled());
		assertFalse(Callback.HANG_UP_BUTTON.isEnabled());

		Host.login();
		// Once logged in, an empty source gives Wrong Parameters and leaves the status field
		// empty.
		call("", "4930222");
		assertEquals("Wrong Parameters", ShadowToast.getTextOfLatestToast());
		assertTrue(Callback.CALL_BUTTON.isEnabled());
		assertEquals("", text(Callback.STATUS_MSG_FIELD));
	}

	@Test
	public void numberHistoryKeepsTheLastFiveNumbersAcrossReopening() {
		RegstateHelper.isOk(200);
		ActivityController<Callback> controller = Robolectric.buildActivity(Callback.class).setup();
		// Six calls with sources 1001 to 1006 and the history keeps five, newest first, so 1001
		// drops out: item 0 is 1006 and item 4 is 1002.
		for (int i = 1; i <= 6; i++) {
			call("100" + i, "2000");
		}
		// Rebuilding Callback after destroy shows the history outlives the activity; the
		// destination was always 2000 and is held once.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(Callback.class).setup();
		ListAdapter sources = Callback.SOURCE_FIELD.getAdapter();
		assertEquals(5, sources.getCount());
		assertEquals("1006", sources.getItem(0));
		assertEquals("1002", sources.getItem(4));
		assertEquals(1, Callback.DEST_FIELD.getAdapter().getCount());
	}

	@Test
	public void callbackSettingsOpenFromTheMenuAndFillTheNumbers() {
		Host.login();
		Callback callback = Robolectric.buildActivity(Callback.class).setup().get();
		shadowOf(callback).clickMenuItem(Callback.SETTINGS_MENU_ID);
		Intent intent = shadowOf(callback).getNextStartedActivity();
		com.velvalin.dialer.callback.gui.Settings settings = Robolectric.buildActivity(
				com.velvalin.dialer.callback.gui.Settings.class, intent).setup().get();
		// With nothing stored, the address book summary reads Own contacts.
		assertEquals("Own contacts", settings.findPreference("address_book_selection").getSummary());
		// Preferences are written directly; the summary follows, and a newly built Callback fills
		// both number fields from them.
		settings.getPreferenceScreen().getSharedPreferences().edit()
				.putString("source_number", "4930111").putString("dest_number", "4930222").commit();
		assertEquals("4930111", settings.findPreference("source_number").getSummary());
		Robolectric.buildActivity(Callback.class).setup();
		assertEquals("4930111", text(Callback.SOURCE_FIELD));
		assertEquals("4930222", text(Callback.DEST_FIELD));
		assertEquals("1", Callback.TYPE);
	}

	@Test
	public void checkRateShowsThePriceForANumber() {
		CheckRate rate = Robolectric.buildActivity(CheckRate.class).setup().get();
		// The result line is the number as typed, a colon, the rate and "per minute".
		assertEquals("4989123: 0.02 per minute", checkRate(rate, "4989123"));
	}

	@Test
	public void checkRateUsesTheLongestPrefixAndTellsUnknownNumbersAndIgnoresEmpty() {
		CheckRate rate = Robolectric.buildActivity(CheckRate.class).setup().get();
		// An empty number leaves the result empty, the spaced number is echoed as typed with rate
		// 0.01, and 999 gets a no-rate message.
		assertEquals("", checkRate(rate, ""));
		assertEquals("+49 30 1234: 0.01 per minute", checkRate(rate, "+49 30 1234"));
		assertEquals("No rate for 999", checkRate(rate, "999"));
	}

	private static void call(String source, String dest) {
		Callback.SOURCE_FIELD.setText(source);
		Callback.DEST_FIELD.setText(dest);
		Callback.CALL_BUTTON.performClick();
	}

	private static String checkRate(CheckRate rate, String number) {
		TextView result = (TextView) rate.findViewById(R.id.check_rate_result);
		// The result is cleared first so that the wait loop sees only the new answer; an empty
		// number skips the wait because no answer comes.
		result.setText("");
		((TextView) rate.findViewById(R.id.check_rate_number)).setText(number);
		rate.findViewById(R.id.check_rate_button).performClick();
		// At most 60 rounds of 50 ms looper time plus a 50 ms real sleep.
		for (int i = 0; i < 60 && !number.isEmpty() && text(result).isEmpty(); i++) {
			shadowMainLooper().idleFor(Duration.ofMillis(50));
			sleep(50);
		}
		return text(result);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapped unchecked so that callers need no throws clause; an interrupt still fails
			// the test.
			throw new RuntimeException(e);
		}
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}
}
