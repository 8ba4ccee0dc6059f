// Stands in for the provider's callback server (http://callback.example/vsservices/callback.aspx):
// one session per login, status steps of a callback call, hang up and end. Served by WebServices.
package com.velvalin.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackServer {
	/** Status codes a call steps through: source alerting, source connected, destination alerting,
	 * destination connected, clients connected. Then 105 (no news) until hang up, then 4. */
	static final String[][] STEPS = { { "27", "src ringing" }, { "28", "src up" },
			{ "26", "dst ringing" }, { "29", "dst up" }, { "9", "bridged" } };

	static class Session {
		String user;
		int step;
		boolean hungUp;
	}

	static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	static String answer(Map<String, String> q) {
		String guid = q.get("guid");
		if (guid == null) {
			String[] account = WebServices.account(q.get("login"));
			if (account == null || !account[1].equals(q.get("password"))) {
				return xml("2", "bad login", null, null);
			}
			if (!hasNumbers(q)) {
				return xml("104", "numbers missing", null, account[2]);
			}
			Session s = new Session();
			s.user = account[0];
			guid = UUID.randomUUID().toString();
			sessions.put(guid, s);
			return xml("103", "logged in", guid, account[2]);
		}
		Session s = sessions.get(guid);
		if (s == null) {
			return xml("101", "no such session", null, null);
		}
		String balance = WebServices.account(s.user)[2];
		String cmd = String.valueOf(q.get("cmd"));
		if (cmd.equals("connect")) {
			if (!hasNumbers(q)) {
				return xml("104", "numbers missing", guid, balance);
			}
			s.step = 0;
			s.hungUp = false;
			return xml("103", "calling", guid, balance);
		} else if (cmd.equals("getStatus")) {
			if (s.hungUp) {
				return xml("4", "hung up", guid, balance);
			} else if (s.step < STEPS.length) {
				String[] step = STEPS[s.step++];
				return xml(step[0], step[1], guid, balance);
			}
			return xml("105", "no news", guid, balance);
		} else if (cmd.equals("hangUp")) {
			s.hungUp = true;
		} else if (cmd.equals("end")) {
			sessions.remove(guid);
		}
		return xml("105", "ok", guid, balance);
	}

	private static boolean hasNumbers(Map<String, String> q) {
		String source = q.get("source");
		String dest = q.get("dest");
		return source != null && !source.isEmpty() && dest != null && !dest.isEmpty();
	}

	private static String xml(String code, String text, String guid, String accountState) {
		return "<response><code>" + code + "</code><text>" + text + "</text><guid>"
				+ (guid == null ? "" : guid) + "</guid><account_state>"
				+ (accountState == null ? "" : accountState) + "</account_state></response>";
	}
}
