package com.velvalin.dialer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.util.SettingsManager;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Asks the provider's rate service for the price per minute of a number.
 */
public class CheckRate extends Activity {
	/** The rate service's answer for a number it has no price for. */
	public static final String UNKNOWN = "UNKNOWN";

	private EditText mNumberEdit;
	private TextView mResultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_rate);
		mNumberEdit = (EditText) findViewById(R.id.check_rate_number);
		mResultView = (TextView) findViewById(R.id.check_rate_result);
		findViewById(R.id.check_rate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = mNumberEdit.getText().toString().trim();
				if (!number.equals("")) {
					new RateTask().execute(number);
				}
			}
		});
	}

	/** Gets the rate in background; the result is null when the request failed. */
	private class RateTask extends AsyncTask<String, Void, String> {
		private String mNumber;

		@Override
		protected String doInBackground(String... params) {
			mNumber = params[0];
			try {
				return SettingsManager.httpGet(SettingsManager.BASE_URL + "rate?number="
						+ URLEncoder.encode(mNumber, "UTF-8"));
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(CheckRate.this, R.string.error_no_internet_connection,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals(UNKNOWN)) {
				mResultView.setText(getString(R.string.rate_unknown, mNumber));
			} else {
				mResultView.setText(getString(R.string.rate_result, mNumber, result));
			}
		}
	}
}
