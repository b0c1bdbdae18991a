/*
 * Static JID helpers that split a JID at its first '@' and first '/', without checking that it is
 * valid.
 */
package com.googlecode.tellenix;

/**
 * Splits JIDs of the form user@domain/resource.
 */
public class XMPPUtils {

	private XMPPUtils() {
	}

	/**
	 * The local part before the '@', or null when the JID has none. "ann@example.org/android"
	 * gives "ann".
	 */
	public static String getUser(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		int slash = jid.indexOf('/');
		// An '@' inside the resource does not start a local part.
		if (at < 0 || (slash >= 0 && slash < at)) {
			// "example.org/a@b" gives null.
			return null;
		}
		return jid.substring(0, at);
	}

	/**
	 * The domain between the '@' (or the start) and the '/' (or the end). "ann@example.org/android"
	 * gives "example.org".
	 */
	public static String getDomain(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = (slash < 0) ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		// With no '@', at is -1 and the whole bare JID is the domain: "example.org/x" gives
		// "example.org".
		return bare.substring(at + 1);
	}

}
