/*
 * Robolectric tests for SMS and account-state commands queued on Host.sip. Once Main runs with
 * IncomingMessageService created, queued SMS are notified, listed newest first and can be
 * answered. A broken SMS batch is dropped while a later account state is still shown.
 * SiplinkCommand.parse and SiplinkSmsParser.parseXML are checked directly, and empty numbers or
 * texts must not be sent. Every test logs in first, and conversation() drives NewConversationView
 * from an intent, an optional number and a text to a send click.
 */
package com.velvalin.dialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.Main;
import com.velvalin.dialer.sms.controller.IncomingMessageService;
import com.velvalin.dialer.sms.model.Message;
import com.velvalin.dialer.sms.utils.SiplinkSmsParser;
import com.velvalin.stubs.Host;
import com.velvalin.util.SiplinkCommand;
import com.velvalin.util.SiplinkCommand.SiplinkCommandType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * Two messages sent 90 minutes apart follow the SMS: prefix, and the colon inside the first
	 * body must survive command parsing.
	 */
	private static final String TWO_SMS = "SMS:<messages>"
			+ "<message from=\"+4930123\" sent=\"2026-12-16 10:00:00\">Hi: at 10</message>"
			+ "<message from=\"+4930999\" sent=\"2026-12-16 11:30:00\">Later</message></messages>";

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.login();
	}

	/** Starts Main as the user does, with the SMS service created as the host would. */
	private Main startMain() {
		Robolectric.buildService(IncomingMessageService.class).create();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private NewConversationView conversation(Intent intent, String number, String text) {
		NewConversationView view = Robolectric.buildActivity(NewConversationView.class, intent)
				.setup().get();
		// Idling lets any work the view posted at start run before the fields are filled and send
		// is clicked.
		shadowMainLooper().idle();
		// A null number keeps whatever the intent put into the field.
		if (number != null) {
			((TextView) view.findViewById(R.id.sms_number)).setText(number);
		}
		((TextView) view.findViewById(R.id.sms_text)).setText(text);
		view.findViewById(R.id.sms_send).performClick();
		return view;
	}

	@Test
	public void siplinkSmsIsStoredNotifiedListedAndAnswered() throws Exception {
		Host.sip.queueCommand(TWO_SMS);
		startMain();
		shadowMainLooper().idleFor(Duration.ofSeconds(4)); // Main's checkSms once bound

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		// Both messages give a single notification, and it opens MessagesView.
		assertEquals(1, notifications.size());
		assertEquals(MessagesView.class.getName(), shadowOf(notifications.get(0).contentIntent)
				.getSavedIntent().getComponent().getClassName());

		MessagesView messages = Robolectric.buildActivity(MessagesView.class).setup().get();
		ListView list = messages.getListView();
		// Newest first: item 0 is the 11:30 message from +4930999 and item 1 is the 10:00 one.
		assertEquals(2, list.getAdapter().getCount());
		Message newest = (Message) list.getAdapter().getItem(0);
		assertEquals("+4930999", newest.getAddress());
		assertEquals("Hi: at 10", ((Message) list.getAdapter().getItem(1)).getBody());

		list.performItemClick(null, 0, 0);
		Intent reply = shadowOf(messages).getNextStartedActivity();
		assertEquals("+4930999", reply.getStringExtra("DestinationNumber"));
		NewConversationView view = conversation(reply, null, "Thanks");
		// The send is recorded as "sendSms number text" in Host.sip.log, followed by the sent
		// toast and the view finishing.
		assertTrue(Host.sip.log.contains("sendSms +4930999 Thanks"));
		assertEquals(messages.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	@Test
	public void accountStateShownInMainAndBadSmsBatchDropped() throws Exception {
		// A truncated SMS batch is queued ahead of an account state command.
		Host.sip.queueCommand("SMS:<messages><message from=\"1\"");
		Host.sip.queueCommand("ACCOUNT_STATE:7.25 EUR");
		Main main = startMain();
		TextView accState = (TextView) main.findViewById(R.id.account_state);
		// let the balance from the web stand-in arrive first, so it can't overwrite the command
		for (int i = 0; i < 250 && !accState.getText().toString().contains("12.50"); i++) {
			// Up to 250 rounds of 20 ms, about 5 s, until 12.50 is shown.
			Thread.sleep(20);
			shadowMainLooper().idle();
		}
		// A further 4 s of looper time lets the queued commands be read; the label is the account
		// state prefix plus 7.25 EUR, and the broken batch leaves no stored messages.
		shadowMainLooper().idleFor(Duration.ofSeconds(4));
		assertEquals(main.getString(R.string.account_state_message) + "7.25 EUR",
				accState.getText().toString());
		assertTrue(IncomingMessageService.getMessages().isEmpty());
	}

	@Test
	public void parseFindsEachCommandTypeOrNull() {
		// Commands are separated by newlines, and each info is the text after its prefix, so the
		// SMS info is TWO_SMS without its 4-character SMS: prefix; a missing type, empty input or
		// null all give null.
		String commands = "ACCOUNT_STATE:3.00\n" + TWO_SMS;
		assertEquals("3.00", SiplinkCommand.parse(commands, SiplinkCommandType.ACCOUNT_STATE)
				.getInfo());
		assertEquals(TWO_SMS.substring(4), SiplinkCommand.parse(commands, SiplinkCommandType.SMS)
				.getInfo());
		assertNull(SiplinkCommand.parse("ACCOUNT_STATE:3.00", SiplinkCommandType.SMS));
		assertNull(SiplinkCommand.parse("", SiplinkCommandType.SMS));
		assertNull(SiplinkCommand.parse(null, SiplinkCommandType.ACCOUNT_STATE));
	}

	@Test
	public void parseXmlReadsSeveralMessagesAndRejectsBadXml() throws Exception {
		List<Message> list = SiplinkSmsParser.parseXML(TWO_SMS.substring(4));
		assertEquals(2, list.size());
		assertEquals("+4930123", list.get(0).getAddress());
		assertEquals("Hi: at 10", list.get(0).getBody());
		assertEquals("Later", list.get(1).getBody());
		// 11:30 minus 10:00 is 90 min, that is 90 × 60 × 1000 = 5,400,000 ms.
		assertEquals(90 * 60 * 1000L, list.get(1).getMsgTimeSent().getTime()
				- list.get(0).getMsgTimeSent().getTime());
		// Truncated XML, plain text and an unreadable sent date must each raise IOException.
		for (String bad : new String[] { "<messages><message", "no xml",
				"<messages><message from=\"1\" sent=\"yesterday\">x</message></messages>" }) {
			try {
				SiplinkSmsParser.parseXML(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void emptyNumberOrTextIsNotSent() {
		// One case has an empty number and one has a blank text; neither reaches the SIP log, and
		// the latest toast is the sms_empty text.
		conversation(new Intent(), "", "Hello");
		conversation(new Intent().putExtra("DestinationNumber", "555"), null, "  ");
		assertTrue(Host.sip.log.toString(), !Host.sip.log.toString().contains("sendSms"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms_empty),
				ShadowToast.getTextOfLatestToast());
	}
}
