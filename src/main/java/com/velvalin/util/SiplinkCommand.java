package com.velvalin.util;

/**
 * One command sent by the SIP service as a line "TYPE:info". The info of an SMS command is XML
 * that may hold ':' but no line breaks.
 */
public class SiplinkCommand {

	public enum SiplinkCommandType {
		SMS, ACCOUNT_STATE
	}

	private final String mInfo;

	private SiplinkCommand(String info) {
		mInfo = info;
	}

	public String getInfo() {
		return mInfo;
	}

	/**
	 * Returns the first command of the given type in the text (one command per line), or null
	 * when there is none.
	 */
	public static SiplinkCommand parse(String commands, SiplinkCommandType type) {
		if (commands == null) {
			return null;
		}
		for (String line : commands.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equals(type.name())) {
				return new SiplinkCommand(line.substring(colon + 1));
			}
		}
		return null;
	}
}
