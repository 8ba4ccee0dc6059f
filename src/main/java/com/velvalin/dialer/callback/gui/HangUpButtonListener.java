package com.velvalin.dialer.callback.gui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.velvalin.dialer.callback.utils.XMLParser;

import java.net.MalformedURLException;
import java.net.URL;

public class HangUpButtonListener implements View.OnClickListener {
	
	private Context context;
	public static volatile boolean HANGUP_STOP_FLAG = false;
	
	public HangUpButtonListener(Context context) {
		this.context = context;
	}

	/**
	 * Executes HANG UP listener's actions: the request runs off the UI thread, a failure is
	 * shown on it.
	 */
	@Override
	public void onClick(final View v) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					XMLParser.parseXML(composeUrl());
					HANGUP_STOP_FLAG = true;
				} catch (final Exception e) {
					v.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Composes URL to be sent to Callback server 
	 * @return URL instance
	 */
	private URL composeUrl() throws MalformedURLException {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("http://callback.example/vsservices/callback.aspx?");
		stringBuffer.append("guid=");
		stringBuffer.append(Callback.GUID);
		stringBuffer.append("&cmd=hangUp");
		
		return new URL(stringBuffer.toString());
	}
}
