/*
 * Stateless static helpers. One makes random UUID strings used as stanza ids. The other splits a
 * comma-joined recipient address into its separate jabber ids.
 */
package com.sytetix.service.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Ids for outgoing stanzas and the split of a group recipient list.
 */
public final class UidUtils {

	/**
	 * Separator of the jabber ids in a group "to" address, as the UI joins them
	 * (Helper.createJabberCSV): "a@d,b@d".
	 */
	private static final String JID_SEPARATOR = ",";

	private UidUtils() {
	}

	/**
	 * A new id, different on every call.
	 */
	public static String getUid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The jabber ids of a "to" address: one for a single recipient, several for a group. Blanks
	 * around the ids and empty entries are dropped.
	 */
	public static String[] getSeparatedJIds(String jids) {
		List<String> result = new ArrayList<String>();
		if (jids != null) {
			// Example: " a@d, ,b@d " splits into " a@d", " ", "b@d ". Trimming and the length
			// check then give [a@d, b@d]. Null input gives an empty array, never null.
			for (String jid : jids.split(JID_SEPARATOR)) {
				String trimmed = jid.trim();
				if (trimmed.length() > 0) {
					result.add(trimmed);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}
}
