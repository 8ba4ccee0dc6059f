/*
 * Activation screen where the user enters a serial. Continue sends it to SettingsManager.activate
 * on a background task. If the serial is accepted, the app moves on to Main. If it is rejected or
 * the request fails, a toast is shown and the button is enabled again. Back and the call key are
 * swallowed, so this screen cannot be left that way.
 */
package com.velvalin.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.util.SettingsManager;

import java.io.IOException;

public class SerialInput extends Activity {
	public static final int CODE_OK = 0;
	public static final int CODE_CANCEL = CODE_OK + 1;

	private SettingsManager mSettingsManager;

	private EditText mSerialEdit;
	private Button mContinueButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingsManager = new SettingsManager(this);
		setContentView(R.layout.serial_input);
		initViews();
		initButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		mSerialEdit = (EditText) findViewById(R.id.serial_input_edit);
		mContinueButton = (Button) findViewById(R.id.serial_input_button);
	}

	private void initButton() {
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serial = mSerialEdit.getText().toString();
				// Empty input is ignored, and the button stays enabled.
				if (!serial.equals("")) {
					checkSerial(serial);
				}
			}
		});
	}

	/** Checks input serial and starts next activity if it is correct. */
	private void checkSerial(String serial) {
		Toast.makeText(this, R.string.toast_checking_serial, Toast.LENGTH_SHORT)
				.show();
		// The button stays disabled while a request is pending, so a second request cannot start
		// until onPostExecute runs. The failure branches there enable it again.
		mContinueButton.setEnabled(false);
		new ActivateTask().execute(serial);
	}

	/**
	 * Task which sends the activation request in background. Its result is
	 * true if the serial is correct, false if not, and null when the request
	 * failed.
	 */
	private class ActivateTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// An IOException leaves the result null, which onPostExecute reports as a missing
			// internet connection.
			Boolean result = null;
			try {
				result = mSettingsManager.activate(params[0]);
			} catch (IOException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				Toast.makeText(SerialInput.this,
						R.string.error_no_internet_connection,
						Toast.LENGTH_SHORT).show();
				mContinueButton.setEnabled(true);
			} else if (result) {
				startActivity(new Intent(SerialInput.this, Main.class));
				// The activation screen finishes after Main is started, so navigating back does
				// not return to it.
				finish();
			} else {
				Toast.makeText(SerialInput.this,
						R.string.toast_serial_incorrect, Toast.LENGTH_SHORT)
						.show();
				mContinueButton.setEnabled(true);
			}
		}
	}
}
