/*
 * XmppException subtype thrown when XML can not be parsed, so callers can tell bad XML apart from
 * other stream failures.
 */
package com.googlecode.tellenix;

/**
 * XML that can not be parsed, either from the stream or in a stanza.
 */
public class XmppMalformedException extends XmppException {

	private static final long serialVersionUID = 1L;

	public XmppMalformedException(String message) {
		super(message);
	}

	public XmppMalformedException(String message, Throwable cause) {
		super(message, cause);
	}

}
