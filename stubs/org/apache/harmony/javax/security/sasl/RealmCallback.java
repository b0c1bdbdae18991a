// Stands in for Apache Harmony's SASL callback org.apache.harmony.javax.security.sasl.RealmCallback
// (the Harmony SASL classes Android apps bundled), with only the members the XMPP library uses.
package org.apache.harmony.javax.security.sasl;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the SASL realm.
 */
public class RealmCallback implements Callback {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
