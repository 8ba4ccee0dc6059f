/*
 * Stand-in for the host's SIP service (PJSIP stack and SIP server) behind IPJSIPService. It answers
 * the app's calls with the broadcasts the real service sends, and lets a run or a test play the far
 * end: ring in, answer, hang up, queue Siplink commands, tunnel on/off. Every call from the app is
 * recorded in log.
 */
package com.velvalin.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvalin.dialer.Calling;
import com.velvalin.dialer.callmanager.CallsManager;
import com.velvalin.service.IPJSIPService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SipStandIn extends IPJSIPService.Stub {
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public boolean tunnel;
	private final List<String> commands = new ArrayList<String>();
	private final Context context;
	private int nextCallId = 1;

	public SipStandIn(Context context) {
		this.context = context;
	}

	// ---- the far end, played by a run or a test

	/** An incoming call: starts the call screen as the real service does; the new call's id. */
	public int ringIn(String uri) {
		int callId = nextCallId++;
		context.startActivity(new Intent(context, Calling.class)
				.setAction(CallsManager.ACTION_INCOMING_CALL)
				.putExtra("EXTRA_CALL_ID", callId).putExtra("EXTRA_URI", uri)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return callId;
	}

	public void answer(int callId) {
		callState(callId, 5);
	}

	public void hangUp(int callId) {
		callState(callId, 6);
	}

	/** A Siplink command line (TYPE:info) that the next checkSms delivers. */
	public void queueCommand(String line) {
		commands.add(line);
	}

	// ---- IPJSIPService

	@Override
	public void register() {
		log.add("register");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean ok = !prefs.getString("settings_key_user_name", "").equals("")
				&& !prefs.getString("settings_key_password", "").equals("");
		context.sendBroadcast(new Intent("com.velvalin.REGSTATE_CHANGED")
				.putExtra("EXTRA_REGSTATE", ok ? 200 : 401));
	}

	@Override
	public void checkSms() {
		log.add("checkSms");
		if (!commands.isEmpty()) {
			context.sendBroadcast(new Intent("com.velvalin.SIPLINK_COMMAND")
					.putExtra("EXTRA_COMMAND", String.join("\n", commands)));
			commands.clear();
		}
	}

	@Override
	public synchronized int makeCall(String number) {
		int callId = nextCallId++;
		log.add("makeCall " + number);
		callState(callId, 3);
		return callId;
	}

	@Override
	public void acceptCall(int callId) {
		log.add("acceptCall " + callId);
		callState(callId, 5);
	}

	@Override
	public void rejectCall(int callId) {
		log.add("rejectCall " + callId);
		callState(callId, 6);
	}

	@Override
	public void releaseCall(int callId) {
		log.add("releaseCall " + callId);
		callState(callId, 6);
	}

	@Override
	public void sendDTMF(int callId, String dtmf) {
		log.add("sendDTMF " + callId + " " + dtmf);
	}

	@Override
	public void setCallHold(int callId, boolean hold) {
		log.add("setCallHold " + callId + " " + hold);
	}

	@Override
	public void makeConference(int callId) {
		log.add("makeConference " + callId);
	}

	@Override
	public void transferCall(int callId, String number) {
		log.add("transferCall " + callId + " " + number);
	}

	@Override
	public void transferCalls(int callId, int otherCallId) {
		log.add("transferCalls " + callId + " " + otherCallId);
	}

	@Override
	public boolean isTunnelEnabled() {
		return tunnel;
	}

	@Override
	public void sendSms(String number, String text) {
		log.add("sendSms " + number + " " + text);
	}

	private void callState(int callId, int state) {
		context.sendBroadcast(new Intent("com.velvalin.CALLSTATE_CHANGED")
				.putExtra("EXTRA_CALL_ID", callId).putExtra("EXTRA_CALLSTATE", state));
	}
}
