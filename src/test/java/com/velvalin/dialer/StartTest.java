/*
 * Robolectric tests for the start path and the dialpad. They cover the launcher sending an
 * unactivated app to serial entry, Main asking for login and then registering and showing the
 * balance, and LoginInput rejecting bad input. They also cover registration failures and the
 * show-once special info in Main, the checks run when the settings screen is left, and dialpad
 * keys, clearing, voicemail and the menu. nextStarted takes activities from the application's
 * queue, skipping unrelated ones and failing if the wanted class never came. await polls
 * asynchronous results for up to about five seconds.
 */
package com.velvalin.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.callmanager.CallsManager;
import com.velvalin.stubs.Host;
import com.velvalin.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Start and licence gate, activation, login, settings, registration, dialpad. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit makes a new instance for each test, so this is that test's Robolectric application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	@Test
	public void launcherGatesOnSerialWhichTheLicenceServiceRefuses() throws Exception {
		Robolectric.buildActivity(Launcher.class).setup();
		SerialInput serial = Robolectric.buildActivity(SerialInput.class, nextStarted(SerialInput.class)).setup().get();

		// An empty serial field gives no toast, so no check was attempted.
		serial.findViewById(R.id.serial_input_button).performClick();
		assertNull(ShadowToast.getLatestToast());

		type(serial, R.id.serial_input_edit, "ABCD-1234");
		serial.findViewById(R.id.serial_input_button).performClick();
		// The refusal arrives off the UI thread, hence await; afterwards the button is usable
		// again, the app stays unactivated and nothing new is started.
		await(() -> "Serial incorrect".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(serial.findViewById(R.id.serial_input_button).isEnabled());
		assertFalse(new SettingsManager(app).getIsActivated());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With http.proxyPort set to 1, the same click must end in No internet connection; the
		// previous value is put back in finally for later tests.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			serial.findViewById(R.id.serial_input_button).performClick();
			await(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void mainAsksForLoginThenRegistersAndShowsBalance() throws Exception {
		// Main is paused right after setup; it must have started LoginInput and then SplashScreen,
		// in that order.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup().pause();
		Main main = controller.get();
		Intent login = nextStarted(LoginInput.class);
		nextStarted(SplashScreen.class);
		// All four tabs exist and the server state reads Not registered before any login.
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("Not registered", text(main, R.id.server_state));

		LoginInput loginInput = Robolectric.buildActivity(LoginInput.class, login).setup().get();
		type(loginInput, R.id.login_input_username, "alice");
		type(loginInput, R.id.login_input_password, "secret");
		loginInput.findViewById(R.id.login_input_button).performClick();
		assertTrue(loginInput.isFinishing());
		assertEquals("alice", new SettingsManager(app).getUserName());

		// Feeding CODE_OK back for the login intent and resuming lets Main register, and idling
		// runs the posted state update.
		shadowOf((Activity) main).receiveResult(login, LoginInput.CODE_OK, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals("Registered", text(main, R.id.server_state));
		// The balance arrives asynchronously, so it is awaited rather than asserted at once.
		await(() -> "Balance: 12.50".equals(text(main, R.id.account_state)));
	}

	@Test
	public void loginRefusesWrongPairIgnoresEmptyAndCancelsInChangeMode() {
		Intent change = new Intent(app, LoginInput.class).putExtra(LoginInput.EXTRA_MODE, LoginInput.MODE_CHANGE);
		LoginInput login = Robolectric.buildActivity(LoginInput.class, change).setup().get();
		// A blank user name is ignored without any toast.
		type(login, R.id.login_input_username, "  ");
		type(login, R.id.login_input_password, "secret");
		login.findViewById(R.id.login_input_button).performClick();
		assertNull(ShadowToast.getLatestToast());

		type(login, R.id.login_input_username, "alice");
		type(login, R.id.login_input_password, "wrong");
		login.findViewById(R.id.login_input_button).performClick();
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// A wrong pair stores no credentials and keeps the screen open; cancel in change mode then
		// returns CODE_CANCEL.
		assertFalse(new SettingsManager(app).getCredentialsSet());
		assertFalse(login.isFinishing());

		login.findViewById(R.id.login_input_button_cancel).performClick();
		assertEquals(LoginInput.CODE_CANCEL, shadowOf(login).getResultCode());
	}

	@Test
	public void registrationFailureShowsErrorAndSpecialInfoShowsOnce() {
		Host.login();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// A REGSTATE_CHANGED broadcast with code 403 shows Not registered and a toast naming the
		// SIP code.
		app.sendBroadcast(new Intent("com.velvalin.REGSTATE_CHANGED").putExtra("EXTRA_REGSTATE", 403));
		ShadowLooper.idleMainLooper();
		assertEquals("Not registered", text(main, R.id.server_state));
		assertEquals("Registration failed: wrong user name or password (SIP 403)", ShadowToast.getTextOfLatestToast());

		// The special info is visible after the first restart and gone after the second, so it is
		// shown only once.
		Main.setSpecialInfo(R.string.app_name);
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.special_info_view).getVisibility());
		controller.pause().stop().restart().resume();
		assertEquals(View.GONE, main.findViewById(R.id.special_info_view).getVisibility());
		ShadowLooper.idleMainLooper();
		// The later restarts lead to a register call in the SIP log, and the state becomes
		// Registered.
		assertTrue(Host.sip.log.contains("register"));
		assertEquals("Registered", text(main, R.id.server_state));
	}

	@Test
	public void settingsSummariesFollowValuesAndLeavingValidatesAndRegisters() {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		// Values written straight to the default preferences show up as the summaries.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("settings_key_user_name", "alice").putString("settings_key_voice", "5555").commit();
		assertEquals("alice", settings.findPreference("settings_key_user_name").getSummary());
		assertEquals("5555", settings.findPreference("settings_key_voice").getSummary());

		// Stopping the screen with no password shows Password is empty, and registration is still
		// attempted.
		controller.pause().stop();
		assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.sip.log.contains("register"));
	}

	@Test
	public void dialpadKeysBackspaceLongPressVoicemailAndMenu() {
		// With vibration on, each key press must vibrate for 25 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_key_vibration", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Dialpad pad = (Dialpad) main.getLocalActivityManager().getActivity("TAB_DIALPAD");
		EditText number = pad.findViewById(R.id.dialpad_number_edit);
		for (int key : new int[] { R.id.dial_btn_4, R.id.dial_btn_2, R.id.dial_btn_hash }) {
			pad.findViewById(key).performClick();
		}
		assertEquals("42#", number.getText().toString());
		// The ad view is hidden while the number has text and shown again once it is cleared.
		assertEquals(View.GONE, pad.findViewById(R.id.ad_view).getVisibility());
		assertEquals(25, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE))
				.getMilliseconds());

		// A click removes the last character, taking 42# to 42, and a long press clears the rest.
		pad.findViewById(R.id.dial_btn_c).performClick();
		assertEquals("42", number.getText().toString());
		pad.findViewById(R.id.dial_btn_c).performLongClick();
		assertEquals("", number.getText().toString());
		assertEquals(View.VISIBLE, pad.findViewById(R.id.ad_view).getVisibility());

		pad.findViewById(R.id.dial_btn_voice).performClick();
		assertEquals("No voicemail number set in Settings", ShadowToast.getTextOfLatestToast());
		// Clears the queue so that nextStarted finds the Calling intent from the second voicemail
		// press only.
		shadowOf(app).clearNextStartedActivities();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_key_voice", "999").commit();
		com.velvalin.util.RegstateHelper.isOk(200);
		pad.findViewById(R.id.dial_btn_voice).performClick();
		Intent call = nextStarted(Calling.class);
		assertEquals(CallsManager.ACTION_OUTGOING_CALL, call.getAction());
		assertEquals("999", call.getStringExtra("EXTRA_NUMBER"));

		// FIRST+1 opens LoginInput in change mode, FIRST+2 opens Settings, and FIRST finishes Main
		// and stops the IPJSIPService intent.
		pad.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		assertEquals(LoginInput.MODE_CHANGE, nextStarted(LoginInput.class).getIntExtra(LoginInput.EXTRA_MODE, -1));
		pad.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
		nextStarted(Settings.class);
		pad.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertTrue(main.isFinishing());
		assertEquals("com.velvalin.service.IPJSIPService", shadowOf(app).getNextStoppedService().getAction());
	}

	private Intent nextStarted(Class<? extends Activity> type) {
		Intent intent;
		// Skips other started activities; if the queue empties first, the assertion compares null
		// with the expected name instead of throwing.
		do {
			intent = shadowOf(app).getNextStartedActivity();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds of a 20 ms sleep plus a main-looper idle, about 5 s, then a final check
		// so that a timeout fails as an assertion.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}
}
