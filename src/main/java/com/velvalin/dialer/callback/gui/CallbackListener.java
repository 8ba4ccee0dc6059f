/*
 * Polls the server for the state of the current session, rescheduling itself on the shared Handler
 * every second until STOP_FLAG is set. Each reply whose code is not 105 updates the account state
 * and status text. When the code is 105 and a hang-up has been recorded, counter counts idle polls
 * and stops polling at 3. Error codes either stop polling (code 4) or mark a hang-up. A null reply
 * or any exception shows a toast and stops. STOP_FLAG and counter are static and are reset by
 * CallButtonListener before the first poll.
 */
package com.velvalin.dialer.callback.gui;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.dialer.callback.model.ResponseSet;
import com.velvalin.dialer.callback.utils.GlobalSettings;
import com.velvalin.dialer.callback.utils.XMLParser;

import java.net.MalformedURLException;
import java.net.URL;

public class CallbackListener implements Runnable {
	
	public static boolean STOP_FLAG;
	public static int counter = 1;
	
	private Context context;
	private Handler mHandler;
	private ResponseSet rs;
	
	public CallbackListener (Context context, Handler handler) {
		this.context = context;
		mHandler = handler;
	}

	@Override
	public void run() {
		
		try {
			rs = XMLParser.parseXML(composeUrl());
			if (rs == null) {
				throw new Exception(context.getResources().getString(R.string.null_error));
			}
			if (newMessage()) {
				getAndUpdateAccountState();
				printMessage();
			} else if (hangUpRequest()) {
				// Example: counter starts at 1, so two code-105 polls after a hang-up give 2 and
				// then 3, and at 3 polling stops.
				counter = stopAfterSomeTime(counter);
			}
			if (errorOccured()) {
				if (rs.getCode().equals("4")) {
					stop();
				} else {
					// Any other error code is treated like a hang-up, so later code-105 polls run
					// the countdown.
					HangUpButtonListener.HANGUP_STOP_FLAG = true;
				}
			}
			// The next poll is posted only while polling has not been stopped, which ends the
			// chain.
			if (!STOP_FLAG) {
				mHandler.postDelayed(this, 1000);
			}
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			stop();
		}
	}

	private boolean errorOccured() {
		return GlobalSettings.CANCEL_CONN_CODES.containsKey(rs.getCode()) ||
			   GlobalSettings.MAIN_ERROR_CODES.containsKey(rs.getCode());
	}

	private int stopAfterSomeTime(int counter) {
		counter++;
		if (counter == 3) {
			stop();
		}
		return counter;
	}

	private boolean hangUpRequest() {
		return HangUpButtonListener.HANGUP_STOP_FLAG;
	}

	private void printMessage() {
		rs.setText(GlobalSettings.replaceMessage(rs));
		Callback.STATUS_MSG_FIELD.setText(rs.getText());
	}

	private void getAndUpdateAccountState() {
		if (rs.getAccountState() != null) {
			Callback.ACC_STATE_VIEW.setText(context.getResources()
					.getString(R.string.acc_state_label) + rs.getAccountState());
		}
	}

	private boolean newMessage() {
		return !rs.getCode().equals("105");
	}

	private URL composeUrl() throws MalformedURLException {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("http://callback.example/vsservices/callback.aspx?");
		stringBuffer.append("guid=");
		stringBuffer.append(Callback.GUID);
		stringBuffer.append("&cmd=getStatus");
		
		return new URL(stringBuffer.toString());
	}

	/**
	 * Clears the hang-up flag so the next session starts without it, then waits one second before
	 * putting the buttons and status text back to idle.
	 */
	private void stop() {
		STOP_FLAG = true;
		HangUpButtonListener.HANGUP_STOP_FLAG = false;
		try { 
			synchronized (this) {
				wait(1000);
			}
			Callback.CALL_BUTTON.setEnabled(true);
			Callback.HANG_UP_BUTTON.setEnabled(false);
			Callback.STATUS_MSG_FIELD.setText("");
			
		} catch(InterruptedException ex){}
	}
}
