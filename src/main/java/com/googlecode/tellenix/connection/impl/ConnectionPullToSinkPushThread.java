/*
 * Reads stanzas from an XMPP input stream on its own thread and hands each one to a sink, stamped
 * with the connection's resource JID as its via. The loop stops when the stream reports closed
 * after a read. Any exception closes the connection, and only an XmppException is then reported to
 * the sink as a failure.
 */
package com.googlecode.tellenix.connection.impl;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.StanzaSink;
import com.googlecode.tellenix.XmppException;
import com.googlecode.tellenix.connection.Connection;

public class ConnectionPullToSinkPushThread extends Thread {

	private final Connection connection;
	private final XmppInputStream xmppInput;
	private final StanzaSink sink;

	public ConnectionPullToSinkPushThread(Connection connection,
			XmppInputStream xmppInput, StanzaSink sink) {
		this.connection = connection;
		this.xmppInput = xmppInput;
		this.sink = sink;
	}


	@Override
	public void run() {
		String resourceJid = connection.getResourceJid();
		XmppException failure = null;
		try {
			while (true) {
				Stanza stanza = xmppInput.nextStanza();
				// The closed check comes after the read, so the stanza returned by the read that
				// noticed the close is dropped and not delivered.
				if ((xmppInput != null) && xmppInput.isClosed()) {
					break;
				}
				stanza.setVia(resourceJid);
				sink.receive(stanza);
			}
		} catch (XmppException ex) {
			failure = ex;
		} catch (Exception ex) {
			// Any error other than an XmppException closes the connection and returns without
			// notifying the sink.
			try {
				connection.close();
			} catch (Exception shutdownException) {
				// ignore
			}
			return;
		}

		try {
			connection.close();
		} catch (Exception shutdownException) {
			// ignore
		}
		// a closed input stream ends the thread without reporting a failure
		if (failure != null) {
			sink.connectionFailed(connection, failure);
		}
	}

}
