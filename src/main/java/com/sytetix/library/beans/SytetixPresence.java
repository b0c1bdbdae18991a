/*
 * Lists four presence levels with integer ids and maps a raw id to display status text and a show
 * value; getStatus and getShow recognise only ids 2 and 1, so 0 (OFFLINE), 3 (QC_AVAILABLE) and
 * any other number yield an empty string.
 */
package com.sytetix.library.beans;

public enum SytetixPresence {
	OFFLINE(0),
	BUSY(1),
	AVAILABLE(2),
	QC_AVAILABLE(3);

	private static final int PRESENCE_AVAILABLE = 2;
	private static final int PRESENCE_BUSY = 1;
	private static final int QC_PRESENCE_AVAILABLE = 3;

	private int presence;

	SytetixPresence(int presence) {
		this.presence = presence;
	}

	public int getPresenceId() {
		return presence;
	}

	public static String getStatus(int presenceType) {
		switch (presenceType) {
		case PRESENCE_AVAILABLE:
			return "Available";
		case PRESENCE_BUSY:
			return "Busy";
		default:
			return "";

		}
	}

	public static String getShow(int presenceType) {
		switch (presenceType) {
		case PRESENCE_AVAILABLE:
			return "chat";
		case PRESENCE_BUSY:
			return "dnd";
		default:
			return "";

		}
	}

}
