package com.googlecode.tellenix;

import com.googlecode.tellenix.connection.Connection;

/**
 * Receives the stanzas read from a connection, and hears when reading fails.
 */
public interface StanzaSink {

	/**
	 * Called on the connection's reader thread for each incoming stanza.
	 */
	void receive(Stanza stanza);

	/**
	 * Called on the reader thread after the connection failed and was closed.
	 */
	void connectionFailed(Connection connection, XmppException exception);

}
