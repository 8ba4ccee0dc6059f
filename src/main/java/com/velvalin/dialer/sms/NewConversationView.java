/*
 * Binds the SIP service in onCreate and unbinds it in onDestroy; mService follows the connection
 * callbacks. A prefilled number moves focus to the text field. send checks the input and the
 * connection, calls sendSms and closes only on success. Every failure shows a toast and leaves the
 * screen open for another try.
 */
package com.velvalin.dialer.sms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.MessageUtils;

/**
 * Writes a text message to a number ("DestinationNumber" prefills it) and sends it through the
 * SIP service.
 */
public class NewConversationView extends Activity {
	private static final String TAG = "NewConversationView";

	private EditText mNumber;
	private EditText mText;
	/**
	 * Null until the connection is made and again after a disconnect; send checks it before use.
	 */
	private IPJSIPService mService;

	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IPJSIPService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_conversation);
		mNumber = (EditText) findViewById(R.id.sms_number);
		mText = (EditText) findViewById(R.id.sms_text);
		String number = getIntent().getStringExtra("DestinationNumber");
		// With a prefilled number the cursor starts in the text field.
		if (number != null) {
			mNumber.setText(number);
			mText.requestFocus();
		}
		findViewById(R.id.sms_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		bindService(new Intent(IPJSIPService.class.getName()), mConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mConn);
		super.onDestroy();
	}

	/** Empty number or text is not sent. */
	private void send() {
		String number = mNumber.getText().toString().trim();
		// Only the emptiness check trims the text; it is sent as typed, leading and trailing
		// spaces included.
		String text = mText.getText().toString();
		if (MessageUtils.isNullOrEmpty(number) || MessageUtils.isNullOrEmpty(text.trim())) {
			Toast.makeText(this, R.string.sms_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Not bound yet: the send is refused and the screen stays open.
			if (mService == null) {
				Toast.makeText(this, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
				return;
			}
			mService.sendSms(number, text);
			Toast.makeText(this, R.string.sms_sent, Toast.LENGTH_SHORT).show();
			// The screen closes only after sendSms returns without an exception.
			finish();
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot send sms: remote exception");
			Toast.makeText(this, R.string.sms_not_sent, Toast.LENGTH_SHORT).show();
		}
	}
}
