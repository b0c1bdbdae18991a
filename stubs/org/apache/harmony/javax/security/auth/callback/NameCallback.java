// Stands in for Apache Harmony's SASL callback org.apache.harmony.javax.security.auth.callback.NameCallback
// (the Harmony SASL classes Android apps bundled), with only the members the XMPP library uses.
package org.apache.harmony.javax.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the authentication name.
 */
public class NameCallback implements Callback {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
