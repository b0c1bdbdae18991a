/*
 * Immutable pair of row text and row type, both fixed by the constructor; nothing checks that the
 * type is one of the documented codes.
 */
package com.library.voaltecoreui.bean;

/**
 * One row of the quick message list: the text and what kind of row it is.
 * Type 0 is a message of the user, 1 a message from the server (system) and 2 a section
 * title or the empty row that closes the list.
 */
public class QuickMessage {
	private String message;
	private int type;

	public QuickMessage(String message, int type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public int getType() {
		return type;
	}
}
