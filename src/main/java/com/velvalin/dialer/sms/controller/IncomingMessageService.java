/*
 * Each broadcast becomes a Message whose time comes from the extra, or from now if the extra is
 * absent. It is inserted into the messages table, then a notification is posted. The static
 * storeMessage and getMessages also serve callers without the service, but they need
 * DatabaseHelper.init to have run. The service returns null from onBind, so it cannot be bound.
 */
package com.velvalin.dialer.sms.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.velvalin.R;
import com.velvalin.dialer.sms.MessagesView;
import com.velvalin.dialer.sms.model.Message;
import com.velvalin.persistence.DatabaseHelper;
import com.velvalin.util.MessageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Started by Main, stopped by Dialpad's exit. Stores every ACTION_INCOMING_SMS broadcast in the
 * messages table and posts a notification that opens MessagesView.
 */
public class IncomingMessageService extends Service {

	public static final String ACTION_INCOMING_SMS = "com.velvalin.ACTION_INCOMING_SMS";
	/**
	 * A fixed id, so each new message notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;

	private static final String TABLE_MESSAGES = "messages";
	/**
	 * The order matters: getMessages reads index 0 as address, 1 as body and 2 as date.
	 */
	private static final String[] ALL_COLUMNS = { "address", "body", "date" };

	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message(intent.getStringExtra("EXTRA_FROM_NUMBER"),
					intent.getStringExtra("EXTRA_MESSAGE"), new Date(intent
							.getLongExtra("EXTRA_DATE", System.currentTimeMillis())));
			storeMessage(msg);
			notifyMessage(msg);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The database is set up before the receiver is registered, so storeMessage never runs
		// before init.
		DatabaseHelper.init(getApplicationContext());
		registerReceiver(mSmsReceiver, new IntentFilter(ACTION_INCOMING_SMS));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mSmsReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; bindService calls get no binder.
		return null;
	}

	private void notifyMessage(Message msg) {
		String from = MessageUtils.overwriteWithUserName(msg.getAddress());
		// Request code 0 with no flags means each notification reuses the same PendingIntent,
		// which opens MessagesView.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MessagesView.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.sms_notification)
				.setTicker(getString(R.string.sms_notification_title) + " " + from)
				.setContentTitle(getString(R.string.sms_notification_title) + " " + from)
				.setContentText(msg.getBody()).setWhen(msg.getMsgTimeSent().getTime())
				.setContentIntent(contentIntent).setAutoCancel(true).getNotification();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
				NOTIFICATION_ID, notification);
	}

	/**
	 * Static so other code can store messages; it only requires that DatabaseHelper has been
	 * initialised.
	 */
	public static void storeMessage(Message msg) {
		ContentValues values = new ContentValues();
		values.put("address", msg.getAddress());
		values.put("body", msg.getBody());
		// The date is stored as epoch milliseconds, which getMessages turns back into a Date.
		values.put("date", msg.getMsgTimeSent().getTime());
		DatabaseHelper.getDb().insert(TABLE_MESSAGES, null, values);
	}

	/** Stored messages, newest first. */
	public static List<Message> getMessages() {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = DatabaseHelper.getDb().query(TABLE_MESSAGES, ALL_COLUMNS,
				null, null, null, null, "date desc, id desc");
		while (cursor.moveToNext()) {
			messages.add(new Message(cursor.getString(0), cursor.getString(1),
					new Date(cursor.getLong(2))));
		}
		// The cursor is closed once every row has been copied into Message objects.
		cursor.close();
		return messages;
	}
}
