/*
 * Checked failure of the XMPP stream; AccountConnection wraps IO, SASL and runtime failures in it
 * and keeps the cause.
 */
package com.googlecode.tellenix;

/**
 * A failure of the XMPP stream: the connection could not be made, negotiated or used.
 */
public class XmppException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmppException(String message) {
		super(message);
	}

	public XmppException(String message, Throwable cause) {
		super(message, cause);
	}

}
